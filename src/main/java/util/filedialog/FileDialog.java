/*
 * A folder browser in a dialog. The current folder starts at the external storage root. Each call
 * to show builds a new AlertDialog from that folder's listing. Picking a folder stores it and
 * calls show again, so the folder stays set and a later show opens where the user left off.
 * Picking a file, or naming a new one, goes to the Listener, along with the dialog the choice came
 * from. The setters take effect on the next show.
 */
package util.filedialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A plain file chooser for systems without the document picker: lists a folder in a dialog, lets
 * the user open folders, pick a file or (when enabled) name a new file in the current folder.
 */
public class FileDialog {

    public interface Listener {
        void onFileSelected(Dialog dialog, File file);

        void onNewFile(Dialog dialog, File folder, String name);
    }

    private final Context context;
    private Listener listener;
    private boolean createEnabled;
    private String fileFilter;
    private boolean filterEnabled;
    /**
     * Changed only by navigation in show; later dialogs and the new-file callback read it.
     */
    private File folder = Environment.getExternalStorageDirectory();

    public FileDialog(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setCreateEnabled(boolean createEnabled) {
        this.createEnabled = createEnabled;
    }

    /**
     * A regular expression the names of listed files must match while the filter is enabled.
     */
    public void setFileFilter(String fileFilter) {
        this.fileFilter = fileFilter;
    }

    public void setFilterEnabled(boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
    }

    /**
     * Lists the current folder: the new-file entry (when enabled), the parent folder, then the
     * folders and the files that pass the filter.
     */
    public void show() {
        // The two lists are parallel: a click's index selects both the File and its label.
        final List<File> entries = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        if (createEnabled) {
            // null marks the new-file row, which the click handler tells apart from real files.
            entries.add(null);
            labels.add("New file…");
        }
        // getParentFile is null at the filesystem root, so no ".." row appears there.
        if (folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
            labels.add("..");
        }
        // listFiles returns null when the folder cannot be read; the dialog then shows only the
        // new-file and parent rows.
        File[] files = folder.listFiles();
        if (files != null) {
            // File ordering compares path names, so folders and files are mixed together by name
            // rather than grouped.
            Arrays.sort(files);
            for (File file : files) {
                // Folders are always listed so the user can move into them. String.matches needs
                // the whole name to match: with ".*\.ics", "a.ics" is listed but "a.ics.bak" is
                // not.
                if (file.isDirectory() || !filterEnabled || file.getName().matches(fileFilter)) {
                    entries.add(file);
                    // A trailing slash marks the folders in the list.
                    labels.add(file.isDirectory() ? file.getName() + "/" : file.getName());
                }
            }
        }

        new AlertDialog.Builder(context)
                .setTitle(folder.getPath())
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File file = entries.get(which);
                        if (file == null) {
                            showNewFileDialog();
                        } else if (file.isDirectory()) {
                            // The folder is set before show so the next dialog lists the chosen
                            // folder.
                            folder = file;
                            show();
                        } else {
                            listener.onFileSelected((Dialog) dialog, file);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Asks for a name and reports it unchanged, together with the current folder; the listener
     * decides how to join the two.
     */
    private void showNewFileDialog() {
        final EditText nameField = new EditText(context);
        new AlertDialog.Builder(context)
                .setTitle(folder.getPath())
                .setView(nameField)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNewFile((Dialog) dialog, folder, nameField.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
