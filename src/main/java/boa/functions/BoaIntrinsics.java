/*
 * Rebuilds a repository's latest set of files by replaying every revision's changes in order.
 */
package boa.functions;

import boa.types.Code;
import boa.types.Diff;

import java.util.LinkedHashMap;
import java.util.Map;

public class BoaIntrinsics {
	public static Diff.ChangedFile[] getSnapshot(final Code.CodeRepository repository) {
		final Map<String, Diff.ChangedFile> files = new LinkedHashMap<String, Diff.ChangedFile>();

		// A later entry for a name replaces the earlier one in place, and a deletion removes it,
		// so a name re-added after deletion moves to the end of the insertion order.
		for (final Code.Revision revision : repository.getRevisionsList())
			for (final Diff.ChangedFile file : revision.getFilesList())
				if (file.getChange() == Diff.ChangeKind.DELETED)
					files.remove(file.getName());
				else
					files.put(file.getName(), file);

		return files.values().toArray(new Diff.ChangedFile[0]);
	}
}
