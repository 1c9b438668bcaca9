package com.calvonex.target;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * General purpose SWT-utility methods.
 *
 */
public class UIUtils 
{

	/** Create a marginless composite with a linear layout. */
	public static Composite createMarginlessComposite( int numColumns, Composite parent)
	{
		final Composite result = new Composite(parent,SWT.NULL);
		final GridLayout layout = new GridLayout(numColumns,false);
		// Zero margins let the nested composite line up with its parent's columns.
		layout.marginWidth=0; layout.marginHeight=0;
		result.setLayout(layout);
		result.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return result;
	}

	/**
	 * Set a fixed-width font for a widget.
	 */
	public static void setFixedFont( Control c) {
	    // Font objects are native resources; this one is created here and disposed with the control.
	    final Font font = new Font( 
	            c.getDisplay() ,
	            "monospace" , 
	            c.getFont().getFontData()[0].getHeight() , 
	            SWT.NORMAL);
	    c.setFont( font );
	    c.addDisposeListener( e -> font.dispose() );
	}

	/**
	 * Adds a horizontal separator line to a {@link Composite}.
	 * 
	 * @param composite      the {@link Composite} to add the line to.
	 * @return  the {@link Label} which represents this separator line.
	 */
	public static Label addHorizontalSeparatorToGrid(Composite composite) 
	{
		final Label l = new Label(composite,SWT.SEPARATOR|SWT.HORIZONTAL);
		final GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		l.setLayoutData(gd);
		return l;
	}

	
	/**
	 * Configure a GridLayout for "word wrap".
	 * 
	 * @param control      control to wrap
	 */
    public static void setWrapGridLayoutData(Control control)
    {
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        // A width hint of 1 stops wrapping text from asking for its full one-line width, so
        // FILL_HORIZONTAL decides the width instead.
        data.widthHint = 1;
        control.setLayoutData(data);
    }
	
	/** Configure a GridLayout for text fields which will contain hex addresses. */
	public static Text createAddressEntry(Composite parent)
	{
		final Text result = new Text(parent,SWT.BORDER|SWT.SINGLE); 		
		setFixedFont(result);
		final GC gc = new GC(result);
		final FontMetrics fontMetrics = gc.getFontMetrics();
		// Measures ten digits so the field is sized to its ten-character text limit.
		final int xwidth = gc.stringExtent("1234567890").x;
		final int yheight = fontMetrics.getHeight();
		gc.dispose();
		final GridData gd = new GridData();
		gd.widthHint=result.computeSize(xwidth,yheight).x;
		result.setLayoutData(gd);
		// Ten characters, matching the measured width above.
		result.setTextLimit(10);		
		return result;
	}
	
    /** Set a widget to fill the grid it is placed inside of. */    
	public static void grabAllWidth(Control c) {
		final GridData gridLayoutData = getGridLayoutData(c);
		gridLayoutData.grabExcessHorizontalSpace = true;		
		gridLayoutData.horizontalAlignment = GridData.FILL;
	}
	
	/** Set a widget to fill the grid it is placed inside of. */    
	public static void grabAllHeight(Control c) {
		final GridData gridLayoutData = getGridLayoutData(c);
		gridLayoutData.grabExcessVerticalSpace= true;		
		gridLayoutData.verticalAlignment = GridData.FILL;
	}

	/** Indent a widget. */
	public static void indent(Control ctrl, int horizontalIndent) {
		final GridData gridLayoutData = getGridLayoutData(ctrl);
		gridLayoutData.horizontalIndent = horizontalIndent;
	}
	
	/** Indent a widget. */
	public static void indent(Control ctrl) {
		// The default indent is 12 pixels.
		indent( ctrl , 12 );
	}	

	/**
	 * Returns the control's GridData, creating and attaching one when none is set, so callers can
	 * always change fields in place.
	 */
	public static GridData getGridLayoutData(Control c) 
	{
		final Object layoutData = c.getLayoutData();
		final GridData result;
		if ( layoutData == null ) 
		{
			result = new GridData();
			c.setLayoutData(result);
		} else {
			// Any other layout data type fails here with assertions on, and with a
			// ClassCastException on the next line otherwise.
			assert layoutData instanceof GridData;
			result = (GridData) layoutData;
		}
		return result;
	}
	
}
