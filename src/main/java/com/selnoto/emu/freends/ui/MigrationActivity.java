/*
 * Moves the emulator's system folder to a FreeNDS folder on external storage while showing
 * progress. On first creation it checks that storage is mounted and asks whether to delete the old
 * folder. Either answer starts a worker thread that sizes the source tree, copies it file by file
 * and optionally deletes it. Only if the copy succeeded does it point EmulatorSettings.systemPath
 * at the new folder and save settings. The worker shares totalBytes, copiedBytes and the views
 * with the UI thread, pushing progress through handler posts, and the activity finishes itself
 * when the worker is done.
 */
package com.selnoto.emu.freends.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selnoto.emu.freends.layout.EmulatorSettings;
import com.selnoto.free.dsemulatorv6.R;

import java.io.File;

public class MigrationActivity extends Activity {

	/**
	 * Byte total of the source tree, measured before copying; the denominator for every percentage
	 * in both the copy and the delete pass.
	 */
	private long totalBytes;
	/**
	 * Bytes handled so far, written by the worker thread; reset to zero before the copy and again
	 * before deletion, so the bar runs 0 to 100 twice.
	 */
	private long copiedBytes;
	private ProgressBar progressBar;
	private TextView statusText;
	private Handler handler;
	
	/**
	 * The dialog cannot be dismissed without choosing. Yes copies and then deletes the old folder,
	 * No only copies, and both take the current systemPath as the source.
	 */
	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MigrationActivity.this);
		final String sourcePath = EmulatorSettings.systemPath;
		final String targetPath = Environment.getExternalStorageDirectory() + "/FreeNDS";
		builder.setMessage(MigrationActivity.this.getResources().getString(R.string.menu_delsysfolder))
			       .setCancelable(false)
			       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   copyFolder(sourcePath, targetPath, true);
			                dialog.cancel();
			           }
			       })
			       .setNegativeButton("No", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   copyFolder(sourcePath, targetPath, false);
			                dialog.cancel();
			           }
			       });
			AlertDialog dialog = builder.create();
			dialog.show();
	}
	
	/**
	 * All file work runs off the UI thread. If the copy fails, settings keep the old path and the
	 * source is not deleted.
	 */
	private void copyFolder(final String sourcePath, final String targetPath, final boolean deleteSystem) {
		Thread worker = new Thread(new Runnable() {
			public void run() {
				File source = new File(sourcePath);
				File target = new File(targetPath);
				totalBytes = folderSize(source);
				copiedBytes = 0;
				if (copyTree(source, target)) {
					showToast(getResources().getString(R.string.cpy_success));
					if (deleteSystem) {
						//Show Progress
						handler.post(new Runnable() {
							public void run() {
								((TextView)findViewById(R.id.tw_migratemsg)).setText(getResources().getString(R.string.sys_deletesysfolder));
								progressBar.setProgress(0);
							}
						});
						copiedBytes = 0;
						// Runs only after a fully successful copy; settings are updated whatever
						// deleteTree returns.
						deleteTree(source);
					}
					EmulatorSettings.systemPath = targetPath;
					EmulatorSettings.saveSettings(getApplicationContext());
				} else {
					showToast(getResources().getString(R.string.cpy_fail));
				}
				
				// Called on both the success and failure paths, from the worker thread.
				finish();
			}
		});
		worker.start();
	}
	
	/**
	 * Removes everything under dir but leaves dir itself; each subdirectory is emptied by
	 * recursion before its own delete. It keeps going after a failed delete and returns false if
	 * any delete failed.
	 */
	private boolean deleteTree(File dir) {
        boolean result = true;

        for (File childFile : dir.listFiles()) {
                if (childFile.isDirectory()) {
                        result &= deleteTree(childFile);
                }
                else {
                		final String finalName = childFile.getName();
                		// Taken before adding this file's length, so it shows progress up to the
                		// previous file: 100 of 400 bytes done gives 25.
                		final int progressValue = (int)((copiedBytes * 100) / totalBytes);
                		
                		//Show Progress
                		handler.post(new Runnable() {
        					public void run() {
        						statusText.setText(finalName);
        						progressBar.setProgress(progressValue);
        					}
        				});
                		
                        copiedBytes += childFile.length();
                }
                result &= childFile.delete();
        }

        return result;
	}
	
	/**
	 * Stops at the first failed file and returns false. A target directory is created only when a
	 * file is written into it, so empty source folders are not recreated.
	 */
	private final boolean copyTree(File sourceDir, File targetDir) {
        boolean result = true;

        // A folder that is missing or cannot be read fails the copy.
        File[] sourceFiles = sourceDir.listFiles();
        if (sourceFiles == null)
                return false;
        for (File sourceFile : sourceFiles) {
                if (sourceFile.isDirectory()) {
                        result &= copyTree(sourceFile, new File(targetDir.getAbsolutePath() + "/" + sourceFile.getName()));
                }
                else {
                		if (!targetDir.exists()) {
                			targetDir.mkdirs();
                		}
                		
                		final String finalName = sourceFile.getName();
                		// Computed in long before the int cast, so copiedBytes * 100 does not
                		// overflow int on large folders.
                		final int progressValue = (int)((copiedBytes * 100) / totalBytes);
                		
                		//Show Progress
                		handler.post(new Runnable() {
        					public void run() {
        						statusText.setText(finalName);
        						progressBar.setProgress(progressValue);
        					}
        				});
                		
                        result &= DeviceUtils.copyFile(sourceFile, new File(targetDir.getAbsolutePath() + "/" + sourceFile.getName()));
                        // Added even when the copy failed, but the check below returns at once in
                        // that case.
                        copiedBytes += sourceFile.length();
                }

                if (!result)
                        return result;
        }

        return result;
	}
	
	 /**
	  * Sums file lengths recursively; directories add nothing of their own.
	  */
	 private final long folderSize(File directory) {
		long length = 0;
		File[] files = directory.listFiles();
		// A folder that is missing or cannot be read counts as empty.
		if (files == null)
			return length;
		for (File file : files) {
			if (file.isDirectory())
				length += folderSize(file);
			else
				length += file.length();
		}
		    
		return length;
	 }
	 
	 /**
	  * Callable from any thread, because runOnUiThread shows the toast on the UI thread.
	  */
	 public void showToast(final String message) {
		 runOnUiThread(new Runnable() {
		        public void run() {
		            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		        }
		    });
		}
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
      		  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.migrationactivity);
        ((TextView)findViewById(R.id.tw_migratemsg)).setTypeface(TypefaceUtil.getTypeface(getApplicationContext()));
        ((TextView)findViewById(R.id.tw_migratemsg)).setText(getResources().getString(R.string.sys_copyingsysfolder));
        statusText = (TextView)findViewById(R.id.tw_migratestatus);
        statusText.setTypeface(TypefaceUtil.getTypeface(getApplicationContext()));
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        // Created on the UI thread, so the runnables the worker posts to it run there.
        handler = new Handler();
        // The dialog is shown only on first creation, not when the activity is recreated; a
        // rotation keeps this instance (the manifest's configChanges), so the dialog stays.
        if (savedInstanceState == null) {
        	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        		showDeleteDialog();
        	} else {
        		showToast(getResources().getString(R.string.sys_copyerror));
        		finish();
        	}
        }
    }
}
