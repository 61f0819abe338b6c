/*
 * Shows a dialog with backup and restore buttons that copies three local SQLite databases to or
 * from files in the Google Drive app folder. A click stores the chosen mode and either runs
 * performBackupRestore at once, when connected, or builds the GoogleApiClient once and connects,
 * after which onConnected runs it. The Drive work calls await() and so runs on a new worker
 * thread, and results go back to the UI thread through the Activity. The context must be an
 * Activity, and a MainActivity for restore. The close button disconnects and clears the connected
 * flag, so the next click connects again.
 */
package com.obdenor.fitnessmate2.alertdialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.obdenor.fitnessmate2.MainActivity;
import com.obdenor.fitnessmate2.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

public class BackupDialog implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {
    /**
     * Built on the first button click and reused afterwards, including by connect().
     */
    private GoogleApiClient mGoogleApiClient = null;
    private AlertDialog alertDialog;
    private ProgressDialog waitDialog;
    private Context context;
    private Button restore;
    private Button backup;

    /**
     * 0 is backup, 1 is restore and -1 is anything else. It is read when performBackupRestore
     * runs, which after a connect may be later than the click.
     */
    private int mode = -1;
    /**
     * Set by onConnected and cleared by the close button; it decides whether a click connects
     * first or works at once.
     */
    private boolean connected = false;

    @SuppressLint("InflateParams")
    public BackupDialog(Context context)  {

        this.context = context;
        final LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View layout = inflater.inflate(R.layout.backup, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);

        builder.setTitle(R.string.action_backup);

        Drawable drawable_icon = context.getResources().getDrawable(R.drawable.ic_action_cloud);
        drawable_icon.mutate();
        drawable_icon.setColorFilter(0xff33b5e5, PorterDuff.Mode.MULTIPLY);
        builder.setIcon(drawable_icon);

        builder.setCancelable(true);
        builder.setNegativeButton(context.getString(R.string.close_name),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // After disconnect the client cannot serve Drive calls, so connected is
                        // reset to force a reconnect on the next click.
                        dialog.cancel();

                        if (mGoogleApiClient != null) {
                            mGoogleApiClient.disconnect();
                            if (connected) connected = false;
                        }
                    }
                });

        // The dialog is already showing when the constructor returns; createDialog only hands it
        // back.
        alertDialog = builder.create();
        alertDialog.show();

        waitDialog = new ProgressDialog(context);
        waitDialog.setIndeterminate(true);

        restore = layout.findViewById(R.id.button2);
        backup = layout.findViewById(R.id.button1);

        // Both buttons share onClick, which tells them apart by comparing the View reference.
        backup.setOnClickListener(this);
        restore.setOnClickListener(this);
    }

    public AlertDialog createDialog() {
        return alertDialog;
    }

    /**
     * Works only after a click has built the client; before that mGoogleApiClient is null.
     */
    public void connect(){
        mGoogleApiClient.connect();
    }

    public void onClick(View v) {
        // The spinner is shown at once; performBackupRestore later replaces the message with the
        // backup or restore text.
        waitDialog.setMessage(context.getString(R.string.connect) + " ...");
        waitDialog.show();

        if (v == backup)
            mode =  0;
        else if (v == restore)
            mode = 1;
        else
            mode = -1;

        if (!connected) {
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(context)
                        .addApi(Drive.API)
                        .addScope(Drive.SCOPE_APPFOLDER)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }

            // connect() returns at once; the work continues in onConnected, or onConnectionFailed
            // handles the failure.
            mGoogleApiClient.connect();
        }
        else{
            performBackupRestore();
        }
    }

    private void performBackupRestore(){
        // Any mode other than 0 or 1 does nothing here.
        if (mode == 0){
            BackupManager backupManager = new BackupManager(context);
            // Signals Android's own backup service that app data changed, separately from the
            // Drive upload below.
            backupManager.dataChanged();

            waitDialog.setMessage(context.getString(R.string.backup_in_progress) + " ...");

            // A worker thread is needed because every Drive call below blocks on await().
            Thread t = new Thread(new Runnable() {
                public void run()
                {
                    // Files are processed in order, and an exception skips the remaining ones. The
                    // toast is posted after the catch, so it runs either way, and tells whether
                    // every file was saved.
                    boolean saved = false;
                    try{
                        DriveId id1 = getOrCreateFile("Workout.db", "application/x-sqlite3");
                        saved = saveDriveFile(id1, context.getDatabasePath("Workout.db").getPath());

                        DriveId id2 = getOrCreateFile("Workoutitem.db", "application/x-sqlite3");
                        // &= keeps a failure: results true, false, true leave saved false.
                        saved &= saveDriveFile(id2, context.getDatabasePath("Workoutitem.db").getPath());

                        DriveId id3 = getOrCreateFile("Location.db", "application/x-sqlite3");
                        saved &= saveDriveFile(id3, context.getDatabasePath("Location.db").getPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                        saved = false;
                    }
                    final int message = saved ? R.string.backup_completed : R.string.backup_failed;

                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            waitDialog.dismiss();
                            Toast.makeText(context, context.getString(message), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
            t.start();
        }

        else if (mode == 1) {
            waitDialog.setMessage(context.getString(R.string.restore_in_progress) + " ...");
            // The restore also blocks on await(), so it runs off the UI thread.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only Workout.db gets a sync-and-retry when it is missing. Each file is
                        // skipped if still not found, and when none is found nothing is restored.
                        DriveId id1 = getDriveFile("Workout.db", "application/x-sqlite3");

                        if(id1 != null)
                            restoreFromDrive("Workout.db", context.getDatabasePath("Workout.db").getPath(), id1);
                        else{
                            // Requests a sync of Drive metadata so a file uploaded elsewhere can
                            // be found by the second query.
                            Drive.DriveApi.requestSync(mGoogleApiClient).await();
                            id1 = getDriveFile("Workout.db", "application/x-sqlite3");
                            if(id1 != null)
                                restoreFromDrive("Workout.db", context.getDatabasePath("Workout.db").getPath(), id1);
                        }

                        DriveId id2 = getDriveFile("Workoutitem.db", "application/x-sqlite3");

                        if(id2 != null)
                            restoreFromDrive("Workoutitem.db", context.getDatabasePath("Workoutitem.db").getPath(), id2);

                        DriveId id3 = getDriveFile("Location.db", "application/x-sqlite3");
                        if(id3 != null)
                            restoreFromDrive("Location.db", context.getDatabasePath("Location.db").getPath(), id3);
                        else if(id1 == null && id2 == null){
                            waitDialog.dismiss();
                            return;
                        }

                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                waitDialog.dismiss();

                                Toast.makeText(context, context.getString(R.string.restore_completed), Toast.LENGTH_LONG).show();
                                ((MainActivity)context).restoreUIs();
                            }
                        });
                    } catch (Exception e) {
                        // On failure no toast is shown; files restored before the exception stay
                        // overwritten.
                        e.printStackTrace();
                        waitDialog.dismiss(); // Dialog.dismiss() may be called from any thread
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Reuses the newest app-folder file with this title and type, so repeated backups overwrite it
     * rather than add copies; a new empty file is made only when none matches.
     */
    public DriveId getOrCreateFile(String fileName, String mimeType){
        DriveId id = getDriveFile(fileName, mimeType);

        if(id == null)
            id = createEmptyDriveFile(fileName, mimeType);

        return id;
    }

    /**
     * Blocking: overwrites the file at db_path with the Drive contents, copying in 4096-byte
     * chunks. The contents are discarded afterwards, and also on any error before it is rethrown.
     */
    public void restoreFromDrive(String db_name, String db_path, DriveId id) throws IOException {
        DriveFile theFile = Drive.DriveApi.getFile(mGoogleApiClient, id);

        DriveApi.DriveContentsResult contentsResult = theFile.open(mGoogleApiClient,
                DriveFile.MODE_READ_ONLY, null).await();

        DriveContents driveContents = contentsResult.getDriveContents();

        if (driveContents != null) {
            try {
                InputStream ois = driveContents.getInputStream();
                if(ois != null) {
                    // FileOutputStream truncates an existing file, so the local database is fully
                    // replaced, not merged.
                    OutputStream oos = new FileOutputStream(db_path);
                    byte[] buf = new byte[4096];
                    int c;
                    while ((c = ois.read(buf, 0, buf.length)) > 0) {
                        oos.write(buf, 0, c);
                        oos.flush();
                    }
                    oos.close();
                }
                ois.close();
            } catch (Throwable e) {
                // Throwable is caught so the contents are released on any failure; rethrowing
                // still compiles because the try body throws only IOException.
                if (driveContents != null) {
                    driveContents.discard(mGoogleApiClient);
                }
                throw e;
            }
        }

        if (driveContents != null) {
            driveContents.discard(mGoogleApiClient);
        }
    }

    /**
     * Blocking: creates an empty, starred file with the given title and MIME type in the app
     * folder and returns its id, for saveDriveFile to fill.
     */
    private DriveId createEmptyDriveFile(String fileName, String mimeType) {
        DriveApi.DriveContentsResult driveContentsResult = Drive.DriveApi.newDriveContents(mGoogleApiClient).await();
        DriveContents driveContents = driveContentsResult.getDriveContents();

        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(fileName)
                .setMimeType(mimeType)
                .setStarred(true)
                .build();

        DriveFolder.DriveFileResult fileResult = Drive.DriveApi.getAppFolder(mGoogleApiClient)
                .createFile(mGoogleApiClient, changeSet, driveContents)
                .await();

        return fileResult.getDriveFile().getDriveId();
    }

    /**
     * Writes the whole local file into the Drive file and commits it with a new last-viewed date.
     * Returns whether the commit succeeded; a local file not made yet has nothing to save. On
     * IOException the contents are discarded and the exception is rethrown.
     */
    public boolean saveDriveFile(DriveId id, String file) throws IOException {
        if (!new File(file).exists())
            return true;
        DriveFile theFile = Drive.DriveApi.getFile(mGoogleApiClient, id);

        Status status;

        DriveApi.DriveContentsResult contentsResult = theFile.open(mGoogleApiClient,
                DriveFile.MODE_WRITE_ONLY,
                null).await();

        try {
            if (contentsResult != null) {

                // Opening write-only gives contents whose written bytes replace the file's data on
                // commit.
                OutputStream oos = contentsResult.getDriveContents().getOutputStream();

                if (oos != null) {
                    InputStream is = new FileInputStream(file);
                    try {
                        byte[] buf = new byte[4096];

                        int c;
                        while ((c = is.read(buf, 0, buf.length)) > 0) {
                            oos.write(buf, 0, c);
                            System.out.println(file + "read:" + c);
                            oos.flush();
                        }
                    } finally {
                        is.close();
                    }
                }

                oos.close();
            }

            // Only the last-viewed date is changed; the title and MIME type stay, so getDriveFile
            // keeps finding the file.
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setLastViewedByMeDate(new Date()).build();

            status = contentsResult.getDriveContents().commit(mGoogleApiClient, changeSet).await();
        } catch (IOException io) {
            System.out.println(io.getMessage());
            // Discarding the unfinished contents leaves the Drive file as it was before this save.
            contentsResult.getDriveContents().discard(mGoogleApiClient);
            throw io;
        }

        return status.isSuccess();
    }

    /**
     * Closing the writer also closes the stream passed in, so os cannot be used afterwards.
     */
    public void writeToStream(String content, OutputStream os) throws IOException {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(content);
        } finally {
            if (writer != null)
                writer.close();
        }
    }

    /**
     * Blocking query of the app folder's children by exact title and MIME type, newest
     * modification first. Returns the first id, or null when nothing matches. The buffer is closed
     * in finally even on the return paths, after the id has been read.
     */
    private DriveId getDriveFile(String fileName, String mimeType) {
        Query q = new Query.Builder().addFilter(Filters.and(
                Filters.eq(SearchableField.TITLE, fileName),
                Filters.eq(SearchableField.MIME_TYPE, mimeType))
        ).setSortOrder(new SortOrder.Builder().addSortDescending(SortableField.MODIFIED_DATE).build()).build();

        MetadataBuffer buffer = null;
        try {
            DriveApi.MetadataBufferResult result = Drive.DriveApi.getAppFolder(mGoogleApiClient)
                    .queryChildren(mGoogleApiClient, q)
                    .await();

            buffer = result.getMetadataBuffer();

            if (buffer == null || buffer.getCount() <= 0) {
                return null;
            }
            System.out.println("Buffer Count =" + buffer.getCount());

            return buffer.get(0).getDriveId();
        } finally {
            if (buffer != null)
                buffer.close();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A resolvable failure, such as needing account sign-in, starts the resolution intent with
        // request code 1. Its result goes to the Activity, not to this class.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult((Activity)this.context, 1);
            } catch (IntentSender.SendIntentException e) {
                // resolution could not be started; ignored
            }
        } else {
            // Without a resolution the Play services error dialog is shown instead.
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), (Activity)this.context, 0).show();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        connected = true;
        performBackupRestore();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }
}
