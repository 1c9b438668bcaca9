package com.calvonex.examples;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.debug.core.cdi.model.ICDITarget;
import org.eclipse.cdt.debug.mi.core.GDBCDIDebugger2;
import org.eclipse.cdt.debug.mi.core.MIPlugin;
import org.eclipse.cdt.debug.mi.core.cdi.Session;
import org.eclipse.cdt.debug.mi.core.cdi.model.Target;
import org.eclipse.cdt.debug.mi.core.command.Command;
import org.eclipse.cdt.debug.ui.AbstractCDebuggerPage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

/**
 * CDT's part for one registered debugger, as the C/C++ launch dialog and launch do it: the debugger page and
 * the debugger are created through the extension registry (the triple arrives as initialization data), the page
 * is opened in a window on a new launch configuration of CDT's application type (setDefaults, the given
 * attributes, initializeFrom), isValid's message is shown, the page applies, and the debug session is started on
 * the saved configuration. Returns the commands sent to gdb, in order.
 */
public class DebugExample
{
    public static final String DEBUGGERS = "org.eclipse.cdt.debug.core.CDebugger";
    public static final String PAGES = "org.eclipse.cdt.debug.ui.CDebuggerPage";
    public static final String APPLICATION = "org.eclipse.cdt.launch.applicationLaunchType";

    /**
     * @param attributes set after setDefaults, before initializeFrom (String, Boolean or List values)
     * @param pictures   when not null, a PNG of each tab of the page is written there
     * @param wait       keep the window open until the user closes it (then the page applies what was edited)
     */
    public static List<String> debug(String debuggerId, Map<String, Object> attributes, File pictures, boolean wait)
        throws Exception
    {
        // The configuration exists before the page, since setDefaults and the attributes are
        // written into it.
        ILaunchConfigurationWorkingCopy wc = newConfiguration(debuggerId);
        Shell shell = new Shell(Display.getDefault());
        AbstractCDebuggerPage page;
        try
        {
            page = openPage(debuggerId, wc, attributes, shell);
        }
        finally
        {
            // After a successful openPage the shell is open and is kept for the title and
            // pictures. It is disposed here only when openPage failed before showing it.
            if (!shell.isVisible())
                shell.dispose();
        }
        // The title is what Dialog.updateMessage last set: "valid" or the page's error message.
        System.out.println(element(PAGES, "debuggerID", debuggerId).getAttribute("class") + ": " + shell.getText());
        if (pictures != null)
            pictures(shell, (TabFolder) page.getControl(), pictures, debuggerId);
        if (wait)
        {
            // The edits are applied when the user closes the window, before it is disposed, so the
            // saved configuration includes them.
            shell.addListener(SWT.Close, e -> page.performApply(wc));
            while (!shell.isDisposed())
                if (!shell.getDisplay().readAndDispatch())
                    shell.getDisplay().sleep();
        }
        else
        {
            page.performApply(wc);
            shell.dispose();
        }
        // The session starts on the saved configuration that doSave returns, not on the working
        // copy.
        return startSession(debuggerId, wc.doSave());
    }

    /** A new launch configuration of CDT's application type. */
    public static ILaunchConfigurationWorkingCopy newConfiguration(String debuggerId) throws CoreException
    {
        ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
        // Named after the debugger's registered name, made unique among existing configurations by
        // the launch manager.
        return manager.getLaunchConfigurationType(APPLICATION).newInstance(null,
            manager.generateLaunchConfigurationName(element(DEBUGGERS, "id", debuggerId).getAttribute("name")));
    }

    /**
     * The debugger's page, from the registry, opened in the shell on the configuration: setDefaults, the
     * attributes, initializeFrom; isValid's message is the shell's title (also when it changes).
     */
    public static AbstractCDebuggerPage openPage(String debuggerId, ILaunchConfigurationWorkingCopy wc,
        Map<String, Object> attributes, Shell shell) throws CoreException
    {
        // Pages are registered under the debugger's id in their debuggerID attribute. Debuggers
        // are registered under id.
        AbstractCDebuggerPage page = (AbstractCDebuggerPage) element(PAGES, "debuggerID", debuggerId)
            .createExecutableExtension("class");
        shell.setLayout(new FillLayout());
        // Set first, as the launch dialog does, so that updates triggered by the calls below reach
        // Dialog.
        page.setLaunchConfigurationDialog(new Dialog(page, wc, shell));
        page.createControl(shell);
        page.setDefaults(wc);
        // The attributes go after setDefaults so they override its values, and before
        // initializeFrom so the controls show them.
        for (Map.Entry<String, Object> a : attributes.entrySet())
            set(wc, a.getKey(), a.getValue());
        page.initializeFrom(wc);
        // Shown, as the launch dialog does: the tab is activated and the dialog updated (isValid's message).
        page.activated(wc);
        page.publicUpdateLaunchConfigurationDialog();
        shell.setSize(640, 480);
        shell.open();
        return page;
    }

    /**
     * Starts the registered debugger's session on the configuration, as the launch does; returns the
     * command line of the server it started, if any, then the commands sent to gdb, in order.
     */
    public static List<String> startSession(String debuggerId, ILaunchConfiguration config) throws CoreException
    {
        GDBCDIDebugger2 debugger = (GDBCDIDebugger2) element(DEBUGGERS, "id", debuggerId)
            .createExecutableExtension("class");
        // No program is run: the stand-in's session records what is sent to gdb.
        Launch launch = new Launch(config, ILaunchManager.DEBUG_MODE, null);
        Session session = debugger.createSession(launch, null, new NullProgressMonitor());
        List<String> commands = new ArrayList<String>();
        // Servers are read before the launch ends, since terminating the launch ends them.
        for (ProcessHandle server : servers())
            commands.add("started: " + server.info().commandLine().orElse("?"));
        // The session is over: the launch is ended, and with it the server it started.
        launch.terminate();
        // Each target is taken to be an MI Target. Its posted commands are appended in the order
        // they were posted.
        for (ICDITarget target : session.getTargets())
            for (Command command : ((Target) target).getMISession().getPostedCommands())
                commands.add(command.toString());
        return commands;
    }

    /** The ocdremote programs this JVM started. */
    static List<ProcessHandle> servers()
    {
        List<ProcessHandle> servers = new ArrayList<ProcessHandle>();
        // Only direct children of this JVM are looked at. A child whose command line can't be read
        // counts as empty and is left out.
        ProcessHandle.current().children()
            .filter(p -> p.info().commandLine().orElse("").contains("ocdremote")).forEach(servers::add);
        return servers;
    }

    /** The command line: {@code [--wait] [--png DIR] <debugger id> [name=value ...]}. */
    public static int run(String[] args) throws Exception
    {
        List<String> rest = new ArrayList<String>(Arrays.asList(args));
        // Removes only the first "--wait".
        boolean wait = rest.remove("--wait");
        File pictures = null;
        int png = rest.indexOf("--png");
        if (png >= 0)
        {
            // The value is removed before the flag, so png still points at the flag. "--png" as
            // the last argument throws IndexOutOfBoundsException.
            pictures = new File(rest.remove(png + 1));
            rest.remove(png);
        }
        if (rest.isEmpty())
        {
            System.err.println("usage: Example debug [--wait] [--png DIR] <debugger id> [name=value ...]");
            for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(DEBUGGERS))
                System.err.println("  " + e.getAttribute("id"));
            // 2 marks a usage error, as in Example.main. The registered ids are listed to choose
            // from.
            return 2;
        }
        Map<String, Object> attributes = new LinkedHashMap<String, Object>();
        for (String a : rest.subList(1, rest.size()))
            attributes.put(a.substring(0, a.indexOf('=')), value(a.substring(a.indexOf('=') + 1)));
        try
        {
            List<String> commands = debug(rest.get(0), attributes, pictures, wait);
            System.out.println("commands sent:");
            for (String c : commands)
                System.out.println("  " + c);
            return 0;
        }
        catch (CoreException e)
        {
            return Example.error(e);
        }
    }

    /** "true"/"false" give a Boolean, "[a,b]" a list, anything else the text. */
    static Object value(String text)
    {
        if (text.equals("true") || text.equals("false"))
            return Boolean.valueOf(text);
        if (text.startsWith("[") && text.endsWith("]"))
            return new ArrayList<String>(Arrays.asList(text.substring(1, text.length() - 1).split(",", -1)));
        return text;
    }

    /** A name without a dot is one of the GDB/MI debugger's attributes, e.g. PORT. */
    @SuppressWarnings("unchecked")
    static void set(ILaunchConfigurationWorkingCopy wc, String name, Object value)
    {
        if (name.indexOf('.') < 0)
            name = MIPlugin.getUniqueIdentifier() + "." + name;
        if (value instanceof Boolean)
            wc.setAttribute(name, (Boolean) value);
        else if (value instanceof List)
            wc.setAttribute(name, (List<String>) value);
        else
            wc.setAttribute(name, (String) value);
    }

    public static IConfigurationElement element(String point, String attribute, String value)
    {
        for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(point))
            if (value.equals(e.getAttribute(attribute)))
                return e;
        throw new IllegalArgumentException("no " + point + " registered for " + value);
    }

    private static void pictures(Shell shell, TabFolder folder, File dir, String debuggerId)
    {
        dir.mkdirs();
        for (int i = 0; i < folder.getItemCount(); i++)
        {
            folder.setSelection(i);
            // Events are dispatched for 300 ms after each selection, so the tab is laid out and
            // painted before the screen is copied.
            for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end;)
                if (!shell.getDisplay().readAndDispatch())
                    Thread.yield();
            Image image = new Image(shell.getDisplay(), shell.getClientArea().width, shell.getClientArea().height);
            GC gc = new GC(shell.getDisplay());
            // Copies what is on screen at the client area's origin, so the window must be visible
            // and uncovered.
            gc.copyArea(image, shell.toDisplay(0, 0).x, shell.toDisplay(0, 0).y);
            gc.dispose();
            ImageLoader loader = new ImageLoader();
            loader.data = new ImageData[] { image.getImageData() };
            // For example, id a.b.gdb and tab "Debugger Options" give gdb-Debugger_Options.png.
            String name = debuggerId.substring(debuggerId.lastIndexOf('.') + 1) + "-"
                + folder.getItem(i).getText().replaceAll("\\W+", "_") + ".png";
            loader.save(new File(dir, name).getPath(), SWT.IMAGE_PNG);
            image.dispose();
        }
        // Leaves the first tab selected, as when opened.
        folder.setSelection(0);
    }

    /** The launch dialog's part for the page: its messages go to the window's title. */
    static class Dialog implements ILaunchConfigurationDialog
    {
        private final AbstractCDebuggerPage page;
        private final ILaunchConfigurationWorkingCopy wc;
        private final Shell shell;

        Dialog(AbstractCDebuggerPage page, ILaunchConfigurationWorkingCopy wc, Shell shell)
        {
            this.page = page;
            this.wc = wc;
            this.shell = shell;
        }

        public void updateButtons()
        {
        }

        public void updateMessage()
        {
            // Page updates can arrive after the window is closed, and setText on a disposed shell
            // throws.
            if (shell.isDisposed())
                return;
            // isValid sets the error message that is read on the next line.
            page.isValid(wc);
            shell.setText(page.getErrorMessage() == null ? "valid" : page.getErrorMessage());
        }

        public void setName(String name)
        {
        }

        public String generateName(String name)
        {
            return DebugPlugin.getDefault().getLaunchManager().generateLaunchConfigurationName(name);
        }

        public ILaunchConfigurationTab[] getTabs()
        {
            // The page is the only tab, so it is also always the active one.
            return new ILaunchConfigurationTab[] { page };
        }

        public ILaunchConfigurationTab getActiveTab()
        {
            return page;
        }

        public String getMode()
        {
            return ILaunchManager.DEBUG_MODE;
        }

        public void setActiveTab(ILaunchConfigurationTab tab)
        {
        }

        public void setActiveTab(int index)
        {
        }

        /** As the launch dialog runs it: a forked runnable on its own thread, while this one dispatches events. */
        public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable)
            throws InvocationTargetException, InterruptedException
        {
            // With fork, the runnable runs on another thread while this one keeps dispatching
            // display events.
            ModalContext.run(runnable, fork, new NullProgressMonitor(), shell.getDisplay());
        }
    }
}
