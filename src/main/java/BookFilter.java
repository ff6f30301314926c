/*
 * Restricts a Swing file chooser to directories, so folders stay browsable, and to files whose
 * extension, compared without case, is pdf, htm, html or xhtml.
 */
import java.io.File;

import javax.swing.filechooser.FileFilter;

public class BookFilter extends FileFilter
{
    public boolean accept(File f)
    {
        if (f.isDirectory()) return true;

        String ext = null;
        String s = f.getName();
        int i = s.lastIndexOf('.');
        // A dot at index 0 (".pdf") or at the very end ("book.") yields no extension, so such
        // names are rejected.
        if (i > 0 &&  i < s.length() - 1) {
            ext = s.substring(i+1).toLowerCase();
        }

        if (ext != null) {
            if (ext.equals("pdf") ||
                ext.equals("htm") ||
                ext.equals("html") ||
                ext.equals("xhtml"))
                    return true;
            else
                return false;
        }

        return false;
    }

    public String getDescription()
    {
        return "Book Source Files";
    }

}
