package com.cyvono.RCCDroid;

import android.content.Intent;
import android.net.Uri;

				/**
				 * Reports the written file on the UI thread. With openSavedImage set, it also opens the
				 * file with ACTION_VIEW in any image viewer.
				 */
				class SaveNotifyRunnable implements Runnable {
					final SaveImageRunnable saveTask;
					SaveNotifyRunnable(SaveImageRunnable saveImageRunnable) {
						this.saveTask = saveImageRunnable;
					}
					@Override
					public void run() {
						saveTask.activity.infoView.append("File written  " + Uri.fromFile(saveTask.imageFile) + "\n");
						if (saveTask.activity.openSavedImage) {
							Intent viewIntent = new Intent(android.content.Intent.ACTION_VIEW);
							viewIntent.setDataAndType(Uri.fromFile(saveTask.imageFile), "image/*");
							saveTask.activity.startActivity(viewIntent);
						}
					}
				}
