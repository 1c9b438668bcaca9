package com.calvonex.target.util;

import com.calvonex.target.UIUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A "factory" that lays out a text field and browse button that
 * can be used by the user to select a file.
 * 
 */
public class FileEntryFactory
{
    /**
     * Holds the created text field and the composite containing both the field and its button.
     */
    public static class FileEntry
    {
        public Text text;
        public Composite container;
    }
    /**
     * Create a new file entry field consisting of a text field
     * and a browse button suitable for the entry of a path and
     * name of a file, possibly with the aid of a file browser.
     * @param parent parent of the compound control to create
     * @param title a title that will be used by browse dialog,
     * if the user presses the browse button
     * @return new text field and browse button
     */
    public static FileEntry create(Composite parent, String title)
    {

        // Two columns: the text field first, then the browse button.
        Composite line = UIUtils.createMarginlessComposite(2, parent);

        Text text = new Text(line, SWT.BORDER | SWT.LEFT);
        // The text field takes the spare width, so the button stays at its natural size.
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        BrowseButtonFactory.create(title, text, line);
        
        // The button is not kept; it stays reachable as a child of the container.
        FileEntry entry = new FileEntry();
        entry.container = line;
        entry.text = text;
        return entry;
    }
}
