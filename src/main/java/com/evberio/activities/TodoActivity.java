/*
 * Shows a single to-do through ProjectItemActivity and adds Up navigation that returns to the
 * item's parent redirection page, rebuilding a back stack when the task needs it.
 */
package com.evberio.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.evberio.R;
import com.evberio.uris.ProjectItemUri;

public class TodoActivity extends ProjectItemActivity {

  public static void start(Context context, Uri uri) {
    final Intent intent = new Intent(context, TodoActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.setData(uri);
    context.startActivity(intent);
  }
  
  @Override
	public boolean onOptionsItemSelected(MenuItem item) {	  
    switch (item.getItemId()) {
	  	case android.R.id.home:
	  	  final Intent upIntent = NavUtils.getParentActivityIntent(this);
	  	  upIntent.setData(((ProjectItemUri) bucketItemUri).getParentRedirectionUri());
	  	  upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  	  // When Up must recreate the task, the new stack is the ProjectActivity parent chain,
	  	  // then the project root, then the parent page, so Back from the parent reaches the
	  	  // project.
	  	  if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
          final Intent projectRootIntent = new Intent(this, ProjectActivity.class);
          projectRootIntent.setData(((ProjectItemUri)bucketItemUri).getProjectRootUri());
          projectRootIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          final TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
          taskStackBuilder.addNextIntentWithParentStack(projectRootIntent);
          taskStackBuilder.addNextIntent(upIntent);
          taskStackBuilder.startActivities();
	  	  } else {
	  	    startActivity(upIntent);
	  	  }
	  	  finish();
	  	  overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
		  	return true;
	    default:        
	    	return super.onOptionsItemSelected(item);
    }	    
  }
  
}
