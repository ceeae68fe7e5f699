/*
 * Decides whether a listing item is shown; the item can be a File, a DocumentFile or a FileEntry.
 * While applyToFiles is true, the default, folders pass at once. Other items must not match any
 * excluded name and must match each glob pattern that is set. Each glob is turned into an
 * anchored, case-insensitive regex when it is set. The stored pattern string is not used by the
 * matching.
 */
package alretor.transfer.client.filechooser.storage;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.storage.document.DocumentFile;

public class PatternFileFilter implements FileFilter {


    /**
     * When true, folders are accepted without any name test.
     */
    private boolean applyToFiles = true;

    private Pattern includePattern = null;
    private Pattern namePattern = null;
    private String pattern = null;
    /**
     * Raw list; each element is cast to String when compared.
     */
    private List excludedNames = null;

    public PatternFileFilter() {

    }

    /**
     * Turns a glob into an anchored regex. Input without a wildcard matches as a substring: "log"
     * matches any name containing "log", and "*.txt" matches names ending in ".txt". Every other
     * character is quoted, so "a(1" matches the literal text.
     */
    private String globToRegex(String pattern) {
        // Input without '*' or '?' is wrapped in '*' so it matches anywhere in the name; e.g.
        // "*.txt" becomes "^(.*)" followed by the quoted '.', 't', 'x', 't' and "$".
        if (pattern.indexOf("*") == -1 && pattern.indexOf("?") == -1) pattern = "*" + pattern + "*";
        String result = "";
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            switch (c) {

                case '*':
                    result += "(.*)";
                    break;
                case '?':
                    result += "(.)";
                    break;
                default:
                    result += Pattern.quote(String.valueOf(c));
                    break;

            }
        }
        return "^" + result + "$";
    }

    public String getPattern() {
        return pattern;
    }

    public void setExcludedNames(List l) {
        this.excludedNames = l;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    /**
     * A null argument leaves any earlier include pattern in place.
     */
    public void setIncludePattern(String includePattern) {
        if (includePattern != null) {
            this.includePattern = Pattern.compile(globToRegex(includePattern), Pattern.CASE_INSENSITIVE);
        }
    }

    /**
     * A null argument leaves any earlier name pattern in place.
     */
    public void setNamePattern(String namePattern) {
        if (namePattern != null) {
            this.namePattern = Pattern.compile(globToRegex(namePattern), Pattern.CASE_INSENSITIVE);
        }
    }

    public void setApplyToFiles(boolean b) {
        this.applyToFiles = b;
    }

    @Override
    public boolean accept(File file) {
        return accepts(file);
    }


    /**
     * Returns false for a null item; otherwise the name and folder flag are read according to the
     * item's type.
     */
    public boolean accepts(Object fileItem) {
        boolean accept = false;
        String name = null;
        boolean isFolder = false;
        if (fileItem != null) {

            if (fileItem instanceof DocumentFile) {
                DocumentFile f = (DocumentFile) fileItem;
                isFolder = f.isDirectory();
                name = f.getName();

            } else if (fileItem instanceof File) {
                File f = (File) fileItem;
                isFolder = f.isDirectory();
                name = f.getName();
            } else if (fileItem instanceof FileEntry) {
                FileEntry f = (FileEntry) fileItem;
                // type 1: directory
                isFolder = f.getType() == 1;
                name = f.getName();

            }
            // Starts as accepted; each later stage can only turn it to false, and it skips once
            // rejected.
            accept = true;
            if (applyToFiles && isFolder) {
                return accept;
            }

            if (excludedNames != null && excludedNames.size() > 0) {
                Iterator i = excludedNames.iterator();
                String n = null;
                while (i.hasNext()) {
                    n = (String) i.next();
                    // Exact, case-insensitive name match: "Thumbs.db" in the list excludes
                    // "thumbs.db" but not "thumbs.db.bak".
                    if (n.equalsIgnoreCase(name)) {
                        accept = false;
                        break;
                    }
                }
            }

            if (accept && namePattern != null) {
                Matcher m = namePattern.matcher(name);
                // Because the regex is anchored at both ends, find succeeds only when the whole
                // name matches.
                accept = m.find();
            }

            if (accept && includePattern != null) {
                Matcher m = includePattern.matcher(name);
                // Both patterns must match, so setting both narrows the result to names that
                // satisfy each glob.
                accept = m.find();
            }
        }
        return accept;
    }

    public boolean acceptsItem(FileEntry fileEntry) {
        return accepts(fileEntry);
    }
}
