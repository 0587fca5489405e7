package com.calrolia.ui;

import com.calrolia.CLSOperatingSystem;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.text.JTextComponent;

/**
 * Various UI ("look and feel") utilities.
 */
public class CLSUIManager {

    /* Global graphics device list. */
    private static GraphicsDevice[] displayDevices = null;

    /* Global input registries/trackers */
    private static final List<Class> inputTypes = Arrays.asList(new Class[] {
        JToggleButton.class,
        JTextComponent.class, JList.class, JSlider.class, JComboBox.class,
        JTree.class, JTable.class });

    private static final Set<CLSKeyBinding> bindings = new HashSet<CLSKeyBinding>();
    private static final Map<KeyStroke, CLSKeyBinding> bindingMap = new HashMap<KeyStroke, CLSKeyBinding>();
    private static final GlobalKeyBindingListener bindingListener = new GlobalKeyBindingListener();

    /**
     * Adds a keystroke to run an action in the root window. If the action was
     * registered by a child component of the JFrame, as long as the child
     * component has focus AWT won't run the menu action in its parent.
     * Therefore we have to register it in the parent.
     *
     * @param frame The parent window
     * @param keyCode Keycode, e.g. KeyEvent.VK_T
     * @param modifiers Logical OR of e.g ActionEvent.CTRL_MASK and
     *        ActionEvent.ALT_MASK
     * @param action Action to perform
     */
    public static void addAction(RootPaneContainer frame,
                                 int keyCode,
                                 int modifiers,
                                 Action action) {
        if (action.getValue(Action.NAME) == null) {
            throw new NullPointerException("Action name is null");
        }
        // WHEN_IN_FOCUSED_WINDOW makes the keystroke fire while any component in the window has
        // focus.
        frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(keyCode, modifiers), action.getValue(Action.NAME));
        // The action name keys both the input map and the action map, so a second action with the
        // same name replaces the first.
        frame.getRootPane().getActionMap().put(action.getValue(Action.NAME), action);
    }

    /**
     * Adds a keystroke to run an action in a given component.
     * @param comp The component to add to
     * @param keyCode Keycode, e.g. KeyEvent.VK_T
     * @param modifiers Logical OR of e.g ActionEvent.CTRL_MASK and
     *        ActionEvent.ALT_MASK
     * @param action Action to perform
     */
    public static void addAction(JComponent comp,
                                 int keyCode,
                                 int modifiers,
                                 Action action) {
        if (action.getValue(Action.NAME) == null) {
            throw new NullPointerException("Action name is null");
        }
        // Same name-keyed mapping as the root-pane variant; the keystroke works while comp is
        // anywhere in the focused window.
        comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(keyCode, modifiers), action.getValue(Action.NAME));
        comp.getActionMap().put(action.getValue(Action.NAME), action);
    }

    /**
     * Centers a window on the screen.
     */
    public static void centerWindowOnScreen(Window frame) {
        positionWindowOnScreen(frame, 0.5, 0.5);
    }

    /**
     * Positions a window on the screen.
     *
     * @param frame The frame or dialog to move
     * @param horizontalPercent A value between [0, 1]
     * @param verticalPercent A value between [0, 1]
     */
    public static void positionWindowOnScreen(Window frame, double horizontalPercent, double verticalPercent) {
        // Maximum window bounds leave out taskbars and docks; s.x and s.y shift the result onto
        // that usable area.
        Rectangle s = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Dimension f = frame.getSize();
        // Clamped at 0 so a window larger than the screen is pinned to the top-left corner, not
        // pushed off-screen.
        int w = Math.max(s.width - f.width, 0);
        int h = Math.max(s.height - f.height, 0);
        // Example: usable width 1920 and window width 800 give w = 1120, so 0.5 puts x at 560 +
        // s.x.
        int x = (int)(horizontalPercent * w) + s.x;
        int y = (int)(verticalPercent * h) + s.y;
        frame.setBounds(x, y, f.width, f.height);
    }
    /**
     * Centers a dialog box centered on its parent.
     *
     * @param dlg The dialog to position.
     */
    public static void centerDialogInParent(Dialog dlg) {
        positionDialogRelativeToParent(dlg, 0.5, 0.5);
    }

    /**
     * Positions a dialog box relative to its parent.
     *
     * @param dlg The dialog to move
     * @param horizontalPercent A value between [0, 1]
     * @param verticalPercent A value between [0, 1]
     */
    public static void positionDialogRelativeToParent(Dialog dlg, double horizontalPercent, double verticalPercent) {
        Dimension d = dlg.getSize();
        Container parent = dlg.getParent();
        Dimension p = parent.getSize();

        // The travel range spans both widths, so 0 puts the dialog just outside the parent's left
        // or top edge and 1 just past its right or bottom edge.
        int w = d.width + p.width;
        int h = d.height + p.height;

        // Example: parent at x=100, width 400, dialog width 200: w = 600, x starts at -100, and
        // 0.5 gives 200, centring the dialog on the parent.
        int x = parent.getX() - d.width;
        int y = parent.getY() - d.height;

        x += (int)(horizontalPercent * w);
        y += (int)(verticalPercent * h);

        // make sure the dialog stays inside the work area; x and y are already screen coordinates
        Rectangle s = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // If the dialog is wider than the work area, min gives a value left of it and max then
        // pins it to the work area's left edge.
        x = Math.min(x, s.x + s.width - d.width);
        x = Math.max(x, s.x);
        y = Math.min(y, s.y + s.height - d.height);
        y = Math.max(y, s.y);
        dlg.setBounds(x, y, d.width, d.height);
    }

    /**
     * Returns 'true' if the current thread is the Swing Event Dispatcher thread.
     */
    public static boolean isEDT() {
        return SwingUtilities.isEventDispatchThread();
    }

    /**
     * Returns the children of a component. This is not always the same as
     * calling "getComponents()" on a subclass of Container.
     */
    public static Component[] getChildren(Component c) {
        Component[] children = null;
        // Checked before Container because a JMenu keeps its items in its popup, which
        // getComponents() does not return.
        if (c instanceof MenuElement) {
            MenuElement[] elements = ((MenuElement)c).getSubElements();
            children = new Component[elements.length];
            for (int i = 0; i < elements.length; i++) {
                children[i] = elements[i].getComponent();
            }
        } else if (c instanceof Container) {
            children = ((Container)c).getComponents();
        }
        // Null for a component that is neither a menu element nor a container.
        return children;
    }

    /**
     * Sets the background color of a component and its children.
     */
    public static void setComponentTreeBackground(Component c, Color color) {
        c.setBackground(color);
        Component[] children = CLSUIManager.getChildren(c);
        if (children != null) {
            for (Component child : children) {
                setComponentTreeBackground(child, color);
            }
        }
    }

    /**
     * Returns 'true' if the UI property can be installed by a plugLAF.
     */
    public static boolean isUIInstallable(Object property) {
        // UIResource marks values installed by a look and feel; values set by the application are
        // not replaced.
        return property == null || property instanceof UIResource;
    }

    /**
     * Returns 'true' if the system runs on Windows with the XP-style visual
     * theme active and not disabled through the "swing.noxp" property.
     */
    public static boolean isUsingWindowsTheme() {
        if (!CLSOperatingSystem.getOS().isWindows()) {
            return false;
        }
        if (!Boolean.TRUE.equals(Toolkit.getDefaultToolkit().getDesktopProperty("win.xpstyle.themeActive"))) {
            return false;
        }

        // honour the "swing.noxp" override
        try {
            return (System.getProperty("swing.noxp") == null);
        } catch (RuntimeException re) {
            return true;
        }
    }

    /**
     * Returns true if specified container has specified child component.
     *
     * @param parent A container to look in
     * @param child A component to look for
     * @param bDeepSearch 'true' to recursively look into other containers, 'false' to only
     * check in the target container
     */
    public static boolean containsChild(Container parent,
                                        Component child,
                                        boolean bDeepSearch) {
        if ((parent == null) || (child == null)) {
            return false;
        }

        // Fast check using specified parent.
        if (child.getParent() == parent) {
            return true;
        }
        if (bDeepSearch) {

            // Slow check using recursion.
            Component[] children = parent.getComponents();
            for (Component childComponent : children) {
                if (childComponent instanceof Container) {
                    if (containsChild(((Container)childComponent), child, bDeepSearch)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Displays an error message
     */
    public static void doError(Component parent, String msg) {
        showMessageDialog(parent, "Error", msg, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Displays a warning message
     */
    public static void doWarn(Component parent, String msg) {
        showMessageDialog(parent, "Warning", msg, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Displays an informational message
     */
    public static void doInfo(Component parent, String msg) {
        showMessageDialog(parent, "Info", msg, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Displays a confirmation message
     */
    public static boolean doConfirm(Component parent, String msg) {
        int res = JOptionPane.showConfirmDialog(parent,
                                                msg,
                                                "Confirm",
                                                JOptionPane.OK_CANCEL_OPTION);
        return (JOptionPane.OK_OPTION == res);
    }

    /**
     * Display HTML message
     */
    public static void showHTMLMessageDialog(Component parent, String title, String msg) {
        // clean up message for output and wrap in HTML
        msg = msg.replaceAll("\n", "");
        msg = msg.replaceAll("\r", "");

        // check if message has already been wrapped in HTML
        if (msg.contains("<html>")) {
            // Existing html tags are stripped so the message is not nested inside a second html
            // document.
            msg = msg.replace("<html>", "");
            msg = msg.replace("</html>", "");
        }
        // The fixed-width table makes long text wrap at 300 pixels instead of producing a very
        // wide dialog.
        msg = "<html><body><table border=0 width=300><tr><td>" + msg + "</td></tr></table></body></html>";

        JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Displays message dialog
     */
    public static void showMessageDialog(Component parent, String title, String msg, int type) {
        // messages of 185 chars or more are shown in a scrollable text area
        int maxMessageLength = 185;
        if (msg.length() >= maxMessageLength) {

            // show the error in a text area
            JTextArea text = new JTextArea(msg);
            JScrollPane scroll = new JScrollPane(text);
            // Long text is shown in a 400x100 scrollable area so the dialog keeps a bounded size.
            scroll.setPreferredSize(new Dimension(400, 100));
            Container c = JOptionPane.getDesktopPaneForComponent(parent);

            JOptionPane.showMessageDialog(c, scroll, title, type);
        } else {
            JOptionPane.showMessageDialog(parent, msg, title, type);
        }
    }

    /* Recursively removes a subcomponent by type. */
    public static void removeComponentsByClass(Component component,
                                               Class clazz) {
        // Matches the exact class only; subclasses of clazz are not removed. A matching component
        // must have a parent.
        if (component.getClass() == clazz) {
            Container parent = component.getParent();
            parent.remove(component);
            parent.validate();
            parent.repaint();
        } else if (component instanceof Container) {
            Container con = (Container)component;
            for (Component subComponent : con.getComponents()) {
                removeComponentsByClass(subComponent, clazz);
            }
        }
    }

    /**
     * Shows a file chooser dialog box, opening at the specified file path.
     * @param parent Parent component
     * @param currentFile The current file. This can be null or
     *        an invalid filename
     * @param bOpenDialog Not used; an "Open file" dialog box is always shown
     * @return Selected file, or null if the operation was cancelled
     */
    public static File showFileChooser(Component parent,
                                       File currentFile,
                                       boolean bOpenDialog) {
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(false);

        if (currentFile != null) {
            // A directory that does not exist is ignored and the chooser opens at its default
            // location.
            if (currentFile.isDirectory()) {
                if (currentFile.exists()) {
                    chooser.setCurrentDirectory(currentFile);
                }
            } else if (currentFile.exists()) {
                chooser.setCurrentDirectory(currentFile.getParentFile());
                chooser.setSelectedFile(currentFile);
            } else if (currentFile.getParentFile() != null && currentFile.getParentFile().exists()) {
                chooser.setCurrentDirectory(currentFile.getParentFile());
            }
        }

        // Show the file chooser
        int rc = chooser.showOpenDialog(parent);
        if (rc == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile();
        }
        return null;
    }

    /**
     * Returns the number of physical displays.
     */
    public static int getDisplayCount() {
        try {
            // The device list is kept in the static field for later use, and refreshed on each
            // call.
            displayDevices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
            if (displayDevices == null) {
                return 0;
            }
            return displayDevices.length;
        } catch (HeadlessException e) {
            return 0;
        }
    }

    /* Returns 'true' if the keystroke is already used. */
    public static boolean isRegisteredKeyStroke(KeyStroke ks) {
        if (ks == null) {
            return false;
        }
        synchronized (bindings) {
            for (CLSKeyBinding binding : bindings) {
                if (binding.getKeyStroke().equals(ks)) {
                    return true;
                }
            }
            return false;
        }
    }

    /* Registers a key binding to be run when its keystroke is pressed. */
    public static void registerKeyBinding(CLSKeyBinding binding) {
        synchronized (bindings) {
            if (bindings.contains(binding)) {
                return;
            }
            // One global listener serves all bindings; it is added only when the set goes from
            // empty to non-empty.
            if (bindings.isEmpty()) {
                Toolkit.getDefaultToolkit().addAWTEventListener(bindingListener, AWTEvent.KEY_EVENT_MASK);
            }
            bindings.add(binding);
            // The map holds one binding per keystroke; a later binding with the same keystroke
            // replaces the map entry but both stay in the set.
            bindingMap.put(binding.getKeyStroke(), binding);
        }
    }

    /* Registers a key binding to be run when its keystroke is pressed. */
    public static void registerKeyBinding(final KeyStroke keystroke,
                                          final String name,
                                          final Runnable action) {
        registerKeyBinding(new CLSKeyBinding(keystroke, name, action));
    }

    /* Registers a key binding to be run when its keystroke is pressed. */
    public static void registerKeyBinding(final KeyStroke keystroke,
                                          final String name,
                                          final ActionListener delegate) {
        // The wrapping action carries name and keystroke as NAME and ACCELERATOR_KEY; a null
        // delegate makes it do nothing.
        registerKeyBinding(new CLSKeyBinding(keystroke, name,
                                             new AbstractAction() {
            {
                putValue(Action.NAME, name);
                putValue(Action.ACCELERATOR_KEY, keystroke);
            }

            @Override
            public void actionPerformed(ActionEvent evt) {
                if (delegate != null) {
                    delegate.actionPerformed(evt);
                }
            }
        }));
    }

    /* Registers a key binding to be run when its keystroke is pressed. */
    public static void registerKeyBinding(final KeyStroke keystroke,
                                          final Action action) {
        registerKeyBinding(new CLSKeyBinding(keystroke, action));
    }

    /* Removes a (possible) key binding. */
    public static void unregisterKeyBinding(CLSKeyBinding binding) {
        synchronized (bindings) {
            boolean bWasEmpty = bindings.isEmpty();
            bindings.remove(binding);
            bindingMap.remove(binding.getKeyStroke());
            // The listener is removed only when this call empties the set, matching the add in
            // registerKeyBinding.
            if (!bWasEmpty && bindings.isEmpty()) {
                Toolkit.getDefaultToolkit().removeAWTEventListener(bindingListener);
            }
        }
    }

    /* Returns 'true' if the key binding is registered. */
    public static boolean hasKeyBinding(CLSKeyBinding binding) {
        return bindings.contains(binding);
    }

    /* Returns 'true' if the component is an input field. */
    public static boolean isInputField(Component c) {
        if (c == null) {
            return false;
        }
        Class componentClass = c.getClass();
        for (Class inputTypeClass : inputTypes) {
            // Subclasses count, so JToggleButton also covers check boxes and radio buttons.
            if (inputTypeClass.isAssignableFrom(componentClass)) {
                return true;
            }
        }
        return false;
    }

    /* Gets the component ui set by the active "Look and Feel". */
    public static ComponentUI getUI(JComponent component,
                                    Class<?> expectedUIClass) throws UnsupportedOperationException {
        // get name of the real UI for the given component
        String uiClassname = UIManager.getString(component.getUIClassID());

        // register the UI class under its own name if it can be loaded
        try {
            // UIDefaults uses a Class stored under the UI class name directly instead of loading
            // it again, so the put makes UIManager use the class found here.
            Class<?> uiClass = Class.forName(uiClassname);
            UIManager.put(uiClassname, uiClass);
        } catch (ClassNotFoundException e) {
            // ignore; could not find class
        }

        // let the manager actually create the UI
        ComponentUI cui = UIManager.getUI(component);
        // instanceof fails when the look and feel's UI class was loaded by a different class
        // loader than expectedUIClass.
        if (expectedUIClass.isInstance(cui)) {
            return cui;
        }

        // load the same UI class through the class loader of the expected UI class
        String realUI = cui.getClass().getName();
        Class<?> realUIClass;
        Method createUIMethod;
        try {
            // Reloading the same class name through the expected class's loader yields a class
            // compatible with expectedUIClass.
            realUIClass = expectedUIClass.getClassLoader().loadClass(realUI);
        } catch (ClassNotFoundException cnfe) {
            throw new UnsupportedOperationException("Failed to load class " + realUI, cnfe);
        }

        // get the ...createUI(JComponent) method to create the UI
        try {
            createUIMethod = realUIClass.getMethod("createUI", JComponent.class);
        } catch (NoSuchMethodException nsme) {
            throw new UnsupportedOperationException("Class " + realUI + " has no method createUI(JComponent)");
        }

        // call the found method
        try {
            // createUI is static by Swing convention, so it is invoked with a null target.
            return (ComponentUI)createUIMethod.invoke(null, component);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            throw new UnsupportedOperationException("Failed to invoke " + realUI + "#createUI(JComponent)", ex);
        }
    }

    /* Returns the global bounds of all connected graphics devices. */
    public static Rectangle getVirtualScreenSize() {
        // The starting rectangle is empty at (0,0), and union keeps that origin in the result.
        Rectangle virtualBounds = new Rectangle();
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        for (GraphicsDevice gd : gs) {
                GraphicsConfiguration gc = gd.getDefaultConfiguration();
                // Example: screens (0,0,1920,1080) and (1920,0,1280,1024) give (0,0,3200,1080).
                virtualBounds = virtualBounds.union(gc.getBounds());
        }
        return virtualBounds;
    }

    /**
     * Generates the pathname for the given component.
     *
     * This method constructs the path by navigating through all parents of the
     * component up to the root component (either a Window or an Applet
     * component, or the first component without a parent). The component
     * itself must have a name, otherwise null is returned. A parent without a
     * name is represented by its simple class name (or "Anonymous" followed by
     * the simple name of its superclass for anonymous classes), followed by its
     * z-order index in its own parent.
     *
     * @param c The component to find
     * @return Pathname of the component, or null if it can't be built
     */
    public static String getComponentPathName(Component c) {
        String name = c.getName();
        if (name == null) {
            return null;
        }
        // The path is built from the component upward, e.g. "ok/JPanel0/main".
        StringBuilder path = new StringBuilder(name);
        while ((c.getParent() != null) && !(c instanceof Window)
        && !(c instanceof Applet)) {
            c = c.getParent();
            name = c.getName();
            if (name == null) {
                // Unnamed parents are told apart by their z-order index; -1 means the parent does
                // not list it, so no path is returned. The root, with no parent, counts as 0.
                int n = (c.getParent() == null) ? 0 : c.getParent().getComponentZOrder(c);
                if (n < 0) {
                    return null;
                }
                Class clazz = c.getClass();
                name = clazz.getSimpleName();
                // Anonymous classes have an empty simple name, so the superclass name is used.
                if (name.length() == 0) {
                    name = "Anonymous" + clazz.getSuperclass().getSimpleName();
                }
                name += n;
            }
            path.append('/').append(name);
        }
        return path.toString();
    }

    /* Global key event listener. */
    private static class GlobalKeyBindingListener implements AWTEventListener {

        @Override
        public void eventDispatched(AWTEvent event) {
            // The listener is registered for all key events: pressed, typed and released; matches
            // decides which count.
            if (event instanceof KeyEvent) {
                KeyEvent evt = (KeyEvent)event;
                ActionEvent actionEvent = null;

                // run every registered binding that matches the key event; a copy, since a
                // binding may register or unregister bindings as it runs
                synchronized (bindings) {
                    for (CLSKeyBinding binding : new ArrayList<CLSKeyBinding>(bindings)) {
                        if (binding.isEnabled() && binding.matches(evt)) {
                            // One ActionEvent is shared by all matching bindings; its command is
                            // the name of the first binding that matched.
                            if (actionEvent == null) {
                                actionEvent = new ActionEvent(evt.getSource(),
                                                              evt.getID(),
                                                              binding.getName(),
                                                              System.currentTimeMillis(),
                                                              evt.getModifiers());
                            }
                            binding.actionPerformed(actionEvent);
                        }
                    }
                }
            }
        }
    }
}
