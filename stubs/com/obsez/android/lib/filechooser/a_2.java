// Stand-in for the android-file-chooser library's chooser dialog (not served by the registries),
// under the shrunk names MainActivity calls: a dialog listing a folder's subfolders and the files
// with the given extensions; a folder tap goes into it, ".." goes up, a file tap hands the file to
// the chosen listener; Cancel calls the cancel listener.
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class a_2
{
	/** Called with the picked file's absolute path and the file. */
	public interface f
	{
		void a(String path, File file);
	}

	private final Context context;
	private boolean dirOnly, allowHidden;
	private String[] extensions = new String[0];
	private File folder;
	private f chosen;
	private DialogInterface.OnCancelListener cancelListener;
	private AlertDialog dialog;
	private ArrayAdapter<String> adapter;
	private final List<File> entries = new ArrayList<File>();

	public a_2(Context context)
	{
		this.context = context;
	}

	/** The filter: folders only or not, hidden entries or not, the file extensions listed. */
	public a_2 a(boolean dirOnly, boolean allowHidden, String... extensions)
	{
		this.dirOnly = dirOnly;
		this.allowHidden = allowHidden;
		this.extensions = extensions;
		return this;
	}

	/** The folder listed first. */
	public a_2 a(String startPath)
	{
		folder = new File(startPath);
		return this;
	}

	public a_2 a(f chosen)
	{
		this.chosen = chosen;
		return this;
	}

	public a_2 a(DialogInterface.OnCancelListener cancelListener)
	{
		this.cancelListener = cancelListener;
		return this;
	}

	/** Builds the dialog. */
	public a_2 a()
	{
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		ListView list = new ListView(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> open(entries.get(position)));
		dialog = new AlertDialog.Builder(context).setView(list)
				.setNegativeButton(android.R.string.cancel, (d, which) -> d.cancel())
				.create();
		dialog.setOnCancelListener(cancelListener);
		list(folder);
		return this;
	}

	/** Shows the dialog. */
	public a_2 b()
	{
		dialog.show();
		return this;
	}

	private void open(File file)
	{
		if (file.isDirectory())
			list(file);
		else
		{
			dialog.dismiss();
			if (chosen != null)
				chosen.a(file.getAbsolutePath(), file);
		}
	}

	private void list(File dir)
	{
		folder = dir;
		entries.clear();
		adapter.clear();
		File parent = dir.getParentFile();
		if (parent != null)
		{
			entries.add(parent);
			adapter.add("..");
		}
		File[] files = dir.listFiles();
		if (files != null)
		{
			Arrays.sort(files);
			for (File file : files)
				if (file.isDirectory() && (allowHidden || !file.isHidden()))
				{
					entries.add(file);
					adapter.add(file.getName() + "/");
				}
			for (File file : files)
				if (!file.isDirectory() && !dirOnly && (allowHidden || !file.isHidden()) && matches(file.getName()))
				{
					entries.add(file);
					adapter.add(file.getName());
				}
		}
		dialog.setTitle(dir.getAbsolutePath());
	}

	private boolean matches(String name)
	{
		if (extensions == null || extensions.length == 0)
			return true;
		for (String extension : extensions)
			if (name.toLowerCase(Locale.ROOT).endsWith(extension.toLowerCase(Locale.ROOT)))
				return true;
		return false;
	}
}
