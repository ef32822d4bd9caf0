/*
 * Checks the activity's server-delete status cursor while deletes are pending. A finished status
 * clears the pending set, removes the observer, ends the delete and removes dialog 7, then shows
 * dialog 8 for status 3 or finishes the activity.
 */
package jp.ne.talsalin.mail.ui;

import android.app.ProgressDialog;

import jp.ne.talsalin.mail.util.MessageUtil;

class DownloadStatusPoller implements Runnable{
	
	final ViewMessageActivity activity;
	
	DownloadStatusPoller(ViewMessageActivity activity){
		super();
		this.activity = activity;
	}
	
	public void run(){
		if(!activity.pendingServerDeletes.isEmpty() && activity.deleteStatusCursor != null && !activity.deleteStatusCursor.isClosed()){
			if(activity.deleteStatusCursor.moveToFirst()){
				int fetchStatus = activity.deleteStatusCursor.getInt(0);
				if(MessageUtil.isFinishedStatus(fetchStatus)){
					activity.pendingServerDeletes.clear();
					activity.deleteStatusCursor.unregisterContentObserver(activity.deleteStatusObserver);
					MessageUtil.endDeleteServerMails(activity.getApplicationContext());
					activity.removeDialog(7);
					if(fetchStatus == 3)
						activity.showDialog(8);
					else
						activity.finish();
				} else if(fetchStatus != -1){
					// For an unfinished status other than -1, shows dialog 7 unless the referenced
					// progress dialog exists and is already showing.
					if(activity.progressDialogRef == null || activity.progressDialogRef.get() == null || !((ProgressDialog)(activity.progressDialogRef).get()).isShowing())
						activity.showDialog(7);
				}
			}
		}
	}
}
