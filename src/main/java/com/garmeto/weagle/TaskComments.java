/*
 * Shows one task's comments as a list and lets the signed-in user append a new one. The comment
 * list and the task's index arrive as intent extras. The index selects the task in
 * Tasks.parseObjects. Each new comment is written as the user's name and the text, added to the
 * shown list and to that task's "comments" array, and the task is saved in the background.
 */
package com.garmeto.weagle;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseUser;
import com.garmeto.weagleapp.R;

import java.util.ArrayList;

public class TaskComments extends ListActivity{
	private EditText commentBox;
	private Button update;
	private String user;
	/**
	 * Position in Tasks.parseObjects of the task whose comments are shown.
	 */
	private int index;
	private ListView list_view;
	private ArrayList<String> comments;
	private CustomAdapter cAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.task_comments);
		list_view = getListView();
		update = (Button)findViewById(R.id.submitcomment);
		commentBox = (EditText)findViewById(R.id.commenttext);
		user = ParseUser.getCurrentUser().getString("name");
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			comments = extras.getStringArrayList("comments");
			index = extras.getInt("index");
			
			// A missing list is replaced with an empty one so the adapter and later adds have a
			// list to work on.
			if(comments == null)
				comments = new ArrayList<String>();
			
			cAdapter = new CustomAdapter(this, comments);
			list_view.setAdapter(cAdapter);
		}
		
		
		
		update.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				String comment = commentBox.getText().toString();
				// Empty text shows a red hint and posts nothing; text of only spaces is not empty,
				// so it is posted.
				if(comment.equals("") && comment.isEmpty()){
					commentBox.setHintTextColor(Color.RED);
					commentBox.setHint("Enter Comments");
				}else{
					commentBox.setHintTextColor(Color.GRAY);
					commentBox.setText("");
					if(user != null){
						// A user named N writing "done" adds the line "N: done".
						comments.add(user+": "+comment);
						cAdapter.notifyDataSetChanged();
						// The same line is appended to the task object's "comments" array, so the
						// saved array matches what the list shows.
						Tasks.parseObjects.get(index).add("comments",user+": "+comment);
						Tasks.parseObjects.get(index).saveInBackground();
						// Selection is posted so it runs after the list has taken in the new row,
						// which makes the last row scroll into view.
						list_view.post(new Runnable() {
						    @Override
						    public void run() {
						        // Select the last row so it will scroll into view...
						        list_view.setSelection(list_view.getCount() - 1);
						    }
						});
					}
					
					else
						Toast.makeText(TaskComments.this.getBaseContext(), "Sorry, cannot add comments now. Please try later", Toast.LENGTH_LONG).show();
					
				}
			}
		});
	}
	
	/**
	 * Holds a row's TextView and is stored in the row's tag, so a reused row does not need
	 * findViewById again.
	 */
	static class ViewHolder{
		TextView text;
		
	}
	
	class CustomAdapter extends BaseAdapter{

		/**
		 * The same list object the activity appends to, so notifyDataSetChanged shows new comments
		 * without copying.
		 */
		ArrayList<String> comments;
		LayoutInflater inflater;
		ViewHolder holder;
		
		CustomAdapter(Context context, ArrayList<String> items){
			comments = items;
			inflater = LayoutInflater.from(context); 
		}
		
		public int getCount() {
			return comments.size();
		}

		public Object getItem(int position) {
			return comments.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}
		
		public View getView(int position, View convertView, ViewGroup parent){
			holder = new ViewHolder();
			// A row is inflated only when no recycled view is given; a recycled row brings its
			// holder back from its tag.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.comment, parent, false);
				holder.text = (TextView)convertView.findViewById(R.id.commtext);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			holder.text.setText(comments.get(position));
			return convertView;
		}
		
		
	}
}
