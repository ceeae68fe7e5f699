package app.upload;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import alretor.transfer.client.filechooser.FileEntry;

    /**
     * Decides which file entries pass, using name patterns, size bounds and hidden state. Patterns
     * are comma-separated, and '*' may stand for the part before or after the last dot.
     */
    public class FileFilter2  {

        /**
         * The list separator.
         */
        public static String SEPARATOR = ",";
        /**
         * The list of included names.
         */
        private ArrayList includes = null;
        /**
         * The list of excluded names.
         */
        private ArrayList excludes = null;
        /**
         * The string specification for included names.
         */
        private String includeSpec = null;
        /**
         * The string specification for excluded names.
         */
        private String excludeSpec = null;
        /**
         * The max file size in bytes.
         */
        private long maxSize = -1;
        /**
         * The min file size in bytes.
         */
        private long minSize = -1;
        /**
         * True to show hidden files.
         */
        private boolean showHidden = true;
        /**
         * True to use the absolute path for the include/exclude filters.
         */
        private boolean useAbsolutePath = false;

        /**
         * Constructor for the FileFilter object.
         * 
         * @param excludeSpec The string specification for excludeSpec, comma separated.
         * @param includeSpec The string specification for includeSpec, comma separated.
         * @param maxSize A long integer for the max size.
         * @param minSize A long integer for the min size.
         * @param showHiddenSpec The string specification for showing hidden files.
         */
        public FileFilter2(String excludeSpec, String includeSpec, long maxSize, long minSize, String showHiddenSpec) {
            this.includeSpec = includeSpec;
            this.excludeSpec = excludeSpec;
            this.maxSize = maxSize;
            this.minSize = minSize;
            parseIncludes();
            parseExcludes();
            // A null value or "accept" in any case shows hidden files. Any other value hides them.
            if (showHiddenSpec == null || showHiddenSpec.equalsIgnoreCase("accept")) {
                this.showHidden = true;
            } else {
                this.showHidden = false;
            }

        }

        /**
         * Builds the list of excluded names.
         *
         */
        public void parseExcludes() {
            // Parsing resets matching to the bare file name instead of the absolute path.
            useAbsolutePath = false;
            if (this.excludeSpec != null) {
                excludes = new ArrayList<String>();
                // StringTokenizer drops empty tokens and keeps spaces. For example, "a,, b" yields
                // "a" and " b".
                StringTokenizer st = new StringTokenizer(excludeSpec, SEPARATOR);
                while (st.hasMoreElements()) {
                    String s = (String) st.nextElement();
                    excludes.add(s);
                }
            } else {
                // With no exclude list, isExcluded excludes nothing.
                excludes = null;
            }
        }

        /**
         * Checks if the tested item is excluded.
         * 
         * @param path path to test.
         * @return is excluded true or false
         */
        boolean isExcluded(String path) {
            if (excludes == null) {
                return false;
            }
            return matchesAny(excludes, path);
        }

        /**
         * Checks if the tested item matches an entry of the list.
         * 
         * @param list A list of values to check against.
         * @param item item to test.
         * @return is matched true or false
         */
        boolean matchesAny(List list, String item)  {
            // A null list counts as a match.
            if (list == null) {
                return true;
            }
            // An empty list matches nothing
            boolean result = !list.isEmpty();
            int count = 0;
            // The list may be a path or a name
            while (count < list.size()) {
                String element = (String) list.get(count);
                String prefix = "";
                String ext = "";
                // The entry is split at its last dot, so "archive.tar.gz" gives prefix
                // "archive.tar" and extension "gz". An entry without a dot leaves both parts
                // empty.
                int idx = element.lastIndexOf(".");
                // Element has no extension
                if (idx == -1) {
                    prefix = "";
                    ext = "";
                }
                // Element has an extension
                else {
                    prefix = element.substring(0, idx);
                    ext =  element.substring(idx + 1, element.length());
                }
                // Item has no extension
                idx = item.lastIndexOf(".");
                String value = "";
                String extValue = "";
                if (idx == -1) {
                    value = "";
                    extValue = "";
                }
                // Item has an extension
                else {
                    value = item.substring(0, idx);
                    extValue = item.substring(idx + 1, item.length());
                }
                // Matches "*.ext" by extension, "name.*" by base name, or the whole entry, all
                // ignoring case. For example, "*.TXT" matches "notes.txt". An entry without a dot
                // only matches an identical name.
                if (prefix.equals("*") && ext.equalsIgnoreCase(extValue) 
                        || ext.equals("*") && prefix.equalsIgnoreCase(value)
                        || element.equalsIgnoreCase(item)) {
                    break;
                }
                // Reaching the last entry without a match gives false. A match breaks out earlier
                // with the result still true.
                if (count == list.size() - 1) {
                    result = false;
                    break;
                }
                count = count + 1;
            }
            return result;
        }

        /**
         * Checks if the tested item is excluded.
         * 
         * @param dsFile file to test.
         * @return is excluded true or false
         */
        boolean isExcludedFile(FileEntry dsFile) {
            // Only type 0 entries are name-checked. Every other type is never excluded here.
            if (dsFile.getType() == 0) {
                return isExcluded(useAbsolutePath ? dsFile.getAbsolutePath() : dsFile.getName());
            }
            return false;
        }

        /**
         * Builds the list of included names.
         *
         */
        public void parseIncludes() {
            // Parsing resets matching to the bare file name instead of the absolute path.
            useAbsolutePath = false;
            if (this.includeSpec != null) {
                includes = new ArrayList<String>();
                StringTokenizer st = new StringTokenizer(this.includeSpec, SEPARATOR);
                while (st.hasMoreElements()) {
                    String s = (String) st.nextElement();
                    includes.add(s);
                }
            } else {
                includes = null;
            }
        }

        /**
         * Checks if an item is included by this filter.
         * 
         * @param path path to name to test, either a file path or a file name.
         * @return is included true or false
         */
        boolean isIncluded(String path) {
            // Without an include list every name is included.
            if (includes == null) {
                return true;
            }
            return matchesAny(includes, path);
        }

        /**
         * Checks if an item is visible by this filter.
         * 
         * @param dsFile file entry to test.
         * @return is visible true or false
         */
        boolean isVisible(FileEntry dsFile) {
            // Hidden entries are rejected only when hidden files are turned off.
            if (showHidden == false) {
                return !dsFile.isHidden();
            }
            return true;
        }

        /**
         * Checks it an item is bigger or equal to the min size.
         * 
         * @param dsFile file entry to test.
         * @return is bigger true or false
         */
        boolean isAboveMinSize(FileEntry dsFile) {
            // A minimum of zero or less turns the lower bound off. A size equal to the bound
            // passes.
            if (minSize > 0) {
                return dsFile.getSize() >= minSize;
            }
            return true;
        }

        /**
         * Checks it an item is smaller or equal tothe max size.
         * 
         * @param dsFile file entry to test.
         * @return is samller true or false
         */
        boolean isBelowMaxSize(FileEntry dsFile) {
            // A maximum of zero or less turns the upper bound off. A size equal to the bound
            // passes.
            if (maxSize > 0) {
                return dsFile.getSize() <= maxSize;
            }
            return true;
        }

        /**
         * Checks if an item is included by this filter.
         * 
         * @param dsFile file entry to test.
         * @return is included true or false
         */
        boolean isFileAccepted(FileEntry dsFile) {
            // Only type 0 entries are matched against the include list. Other types always pass.
            if (dsFile.getType() == 0) {
                return isIncluded(useAbsolutePath ? dsFile.getAbsolutePath() : dsFile.getName());
            }
            return true;
        }

    }
