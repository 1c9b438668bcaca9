package com.calvonex.target.util;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A "factory" that provides a browse button control for a text control.
 * Pressing the browse button opens a file dialog, which can be used
 * to select a file. The path and name of the chosen filed is then
 * used to set the contents of the text control associated with the
 * browse button.
 * 
 */
public class BrowseButtonFactory
{
    /**
     * An instance of this class is registered as a selection listener
     * for the browse button. When the browse button is pressed, widgetSelected
     * is called.
     *
     */
    private static class Listener extends SelectionAdapter
    {
        /**
         * Title shown on the file dialog.
         */
        private String fTitle;
        private Shell fShell;

        public Listener(String title, Shell shell)
        {
            fTitle = title;
            fShell = shell;
        }

        /**
         * Opens the dialog in the folder of the current entry when it has a parent directory.
         */
        public void widgetSelected(SelectionEvent e)
        {
            FileDialog dialog = new FileDialog(fShell, SWT.NONE);
            dialog.setText(fTitle);
            String currText = getCurrentText();
            // A bare file name or empty text has no parent, so no filter path is set and the
            // dialog uses its default.
            String filterPath = new File(currText).getParent();
            if (filterPath != null)
                dialog.setFilterPath(filterPath);
            String fileName = dialog.open();
            // Null means the dialog was cancelled, and the text is left unchanged.
            if (fileName != null)
                setCurrentText(fileName);
        }

        /**
         * Default has no text; subclasses supply the field they are bound to.
         */
        protected String getCurrentText()
        {
            return "";
        }
        
        /**
         * Default ignores the chosen file; subclasses override this to store it.
         */
        protected void setCurrentText(String text)
        {
        }
    }

    /**
     * Create and return a browse button control that the user can
     * click a to display a file dialog to select a file. Once the
     * user has selected a valid file, the complete path to the file
     * is used to set the contents of <code>text</code>.
     * @param title an ascriptive title that can be used in the file dialog
     * @param text the text control typically next to the browse button which
     * shows the file selection 
     * @param parent the parent of the new browse button to create
     * @return the newly created browse button control
     */
    public static Control create(String title, final Text text,
            Composite parent)
    {
        // The button is added to the given parent, so its place in the layout depends on the
        // parent's layout.
        Button button = new Button(parent, SWT.PUSH);
        button.setText("Browse");
        // Create a browse listener that invokes the code to fire
        // the file dialog, and which returns the text that will appear
        // in the file dialog when it is first opened (useful if it
        // has already been set to a valid value), and the code to set
        // the text when a valid file has been selected
        button.addSelectionListener(new Listener(title, text.getShell())
            {
                protected String getCurrentText()
                {
                    return text.getText();
                }
                
                protected void setCurrentText(String str)
                {
                    text.setText(str);
                }
            });
        return button;
    }

}
