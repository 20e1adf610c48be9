/*
 * Backs the list with a PathSettingAdapter that holds the saved folders. The add button trims the
 * text field, skips empty input and hands the rest to addPath, whose result code decides between
 * clearing the field and showing one of two toasts. The edit button flips the adapter's edit mode
 * and its own label, and a row tap removes a folder only while that mode is on.
 */
package net.selvevik.android.zoomzoomplayer;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The folders screen: lists the saved folders, adds the one typed into the text field, and in
 * edit mode removes the folder whose row is tapped.
 */
public class ZPVideoPathSettingActivity extends ListActivity {

	private PathSettingAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_zpvideopathsetting);

		adapter = new PathSettingAdapter(this);
		setListAdapter(adapter);

		final EditText pathEditText = (EditText) findViewById(R.id.pathEditText);

		Button addPathButton = (Button) findViewById(R.id.addPathButton);
		addPathButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String path = pathEditText.getText().toString().trim();

				// Input that is blank or all spaces is ignored with no message.
				if (path.length() <= 0) {
					return;
				}

				// Any code other than the three below leaves the typed text in place and shows no
				// toast.
				int result = adapter.addPath(path);

				// 1000: added; 1004: inside a saved folder or one; 1005: holds a saved folder
				if (result == 1000) {
					pathEditText.setText("");
				} else if (result == 1004) {
					Toast.makeText(ZPVideoPathSettingActivity.this, R.string.path_inside_saved, Toast.LENGTH_LONG).show();
				} else if (result == 1005) {
					Toast.makeText(ZPVideoPathSettingActivity.this, R.string.path_holds_saved, Toast.LENGTH_LONG).show();
				}
			}
		});

		final Button editButton = (Button) findViewById(R.id.editButton);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				adapter.setEditable(!adapter.isEditable());

				// The label is read from the new state, so it shows done while editing.
				editButton.setText(adapter.isEditable() ? R.string.done : R.string.edit);
			}
		});
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		if (adapter.isEditable()) {
			adapter.removePath((String) adapter.getItem(position));
		}
	}
}
