/*
 * Builds a tabbed palette of tool buttons, each a JLabel whose text is a display name and whose
 * tooltip holds a fully qualified class name that the rest of the class reads back. Tabs and
 * buttons start from Preferences. A popup on any tab panel or button lets the user create an
 * object or MBean through the Jam parent, add, edit or delete buttons and tabs, or restore the
 * defaults. Buttons are drag sources that wrap their class and icon in an XObject, and every tab
 * panel is a drop target that turns a dropped XObject into a new button.
 */
package jam;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.text.JTextComponent;

import utils.Preferences;
import utils.Resources;
import utils.Utils;

import widgets.DnDTabbedPane;
import widgets.ThreadDialog;

public class ToolBar extends DnDTabbedPane implements ActionListener,
        DragSourceListener, DragGestureListener, DropTargetListener,
        MouseListener
{
    /**
     * Built on the first popup trigger and reused after that. Its invoker records the button or
     * tab panel that was clicked, and the create, edit and delete handlers cast and read it, so
     * they depend on editToolBarMenu having run first.
     */
    private JPopupMenu componentPopupMenu;
    /**
     * One DragSource is shared by every button. createToolButton registers a gesture recognizer on
     * it, so it must exist before any button is made.
     */
    private DragSource ds;
    /**
     * Receives the Class objects for the popup's create object and create MBean requests.
     */
    private Jam parent;

    public ToolBar(Jam c, int tabPlacement)
    {
        super(tabPlacement);
        parent = c;
        setupComponents();
    }

    private void setupComponents()
    {
        // Created here rather than in the constructor, so each restoreToolBarTab rebuild replaces
        // it before the new buttons register with it.
        ds = new DragSource();
        // Tab indexes with no stored tab are skipped. Tabs are appended, so a tab's position can
        // be lower than its preference index; for example, index 2 lands at position 1 when index
        // 1 is missing.
        for(int loop = 0; loop < Preferences.TOOL_TABS; loop++)
            if(Preferences.toolTabExists(loop))
            {
                JPanel temp = new JPanel(new FlowLayout(FlowLayout.LEFT));
                // Each button shows its label and keeps the class name as its tooltip. All three
                // arrays are indexed in parallel up to classNames.length.
                String[] classNames = Preferences.getToolBarClassNames(loop);
                String[] labels = Preferences.getToolBarLabels(loop);
                ImageIcon[] icons = Preferences.getToolBarIcons(loop);
                for(int subLoop = 0; subLoop < classNames.length; subLoop++)
                    temp.add
                        (
                            createToolButton
                            (
                                labels[subLoop],
                                classNames[subLoop],
                                icons[subLoop]
                            )
                        );
                // The panel listens for popups so the menu also opens over empty tab space, where
                // button actions are disabled. Its drop target routes drops to drop().
                temp.addMouseListener(this);
                temp.setDropTarget(new DropTarget(temp, this));
                add(Preferences.getToolTabTitle(loop), temp);
            }
    }

    private void addToolBarTab()
    {
        String response = JOptionPane.showInputDialog
            (this, "Enter tab name");
        // A cancelled dialog returns null and adds nothing. An empty entry still creates a tab,
        // with an empty title.
        if(response != null)
        {
            Container temp = new JPanel(new FlowLayout(FlowLayout.LEFT));
            temp.addMouseListener(this);
            add(response, temp);
            temp.setDropTarget(new DropTarget(temp, this));
        }
    }

    private void editToolBarTab()
    {
        // The current title is passed as the dialog message and "Enter new tab name" as its window
        // title, so the input field starts empty.
        String response = JOptionPane.showInputDialog
            (
                this,
                getTitleAt(getSelectedIndex()),
                "Enter new tab name",
                JOptionPane.QUESTION_MESSAGE
            );
        if(response != null)
        {
            setTitleAt(getSelectedIndex(), response);
        }
    }
 
    private void delToolBarTab()
    {
        // Deletion is refused while only one child component remains, so a selected tab panel is
        // still there for the handlers that cast getSelectedComponent.
        if(getComponentCount() > 1)
        {
            remove((Container)getSelectedComponent());
            revalidate();
        }
    }

    private void restoreToolBarTab()
    {
        // Preferences are reset to defaults before the rebuild, so setupComponents reads only the
        // defaults. Every user-made tab and button is dropped by removeAll.
        Preferences.clearToolBarPreferences();
        Preferences.setupDefaultPreferences();
        invalidate();
        removeAll();
        setupComponents();
        validate();
    }

    /**
     * Makes a button on the selected tab from a dropped XObject. For a Class such as
     * java.util.Date, the label is its toString ("class java.util.Date") and the tooltip is
     * getName ("java.util.Date"). For an XMBean, the label is generated from the bean's class name
     * and the icon comes from the bean. For any other object, the tooltip is that object's runtime
     * class name. Any exception, including a failed ImageIcon cast, is printed, and no button is
     * added.
     */
    public void addToolBarComponent(XObject copy)
    {
        try
        {
            String label;
            String comment;
            ImageIcon icon;
            Object object = copy.getObject();
            if(object instanceof Class)
            {
                label = object.toString();
                comment = ((Class)object).getName();
                icon = (ImageIcon)copy.getIcon();
            }
            else if(object instanceof XMBean)
            {
                label = Utils.
                    generateName(((XMBean)object).getClassName());
                comment = ((XMBean)object).getClassName();
                icon = (ImageIcon)((XMBean)object).getIcon();
            }
            else
            {
                label = object.toString();
                comment = object.getClass().getName();
                icon = (ImageIcon)copy.getIcon();
            }
            JLabel temp = createToolButton(label, comment, icon);
            Container container = (Container)getSelectedComponent();
            container.invalidate();
            container.add(temp);
            container.doLayout();
            container.validate();
            // Paints the pane at once, so the new button shows during the drop instead of after a
            // later repaint.
            paintImmediately(getVisibleRect());
        }
        catch(Exception error)
        {
            error.printStackTrace();
        }
    }

    public void addToolBarComponent()
    {
        editToolBarComponent("Add Component", true);
    }

    public void editToolBarComponent()
    {
        editToolBarComponent("Edit Component", false);
    }

    /**
     * Loads the class named by the button's tooltip and hands it to the parent. Any Throwable,
     * whether from Class.forName or from the parent, is only printed.
     */
    private void createObject(String className)
    {
        try
        {
            parent.createObject(Class.forName(className));
        }
        catch(Throwable error)
        {
            error.printStackTrace();
        }
    }

    /**
     * Same as createObject, but the parent builds an MBean from the loaded class.
     */
    private void createMBean(String className)
    {
        try
        {
            parent.createMBean(Class.forName(className));
        }
        catch(Throwable error)
        {
            error.printStackTrace();
        }
    }

    /**
     * Shows a name, class name and icon form. For a new component, a fresh empty button supplies
     * the starting values. For an edit, the popup invoker's text and tooltip do. Changes are
     * applied only on OK; on cancel, a new button is discarded and an existing one is left
     * unchanged.
     */
    private void editToolBarComponent(String title, boolean newComponent)
    {
        Container currentTab = (Container)getSelectedComponent();
        JLabel temp;
        if(newComponent)
            temp = createToolButton("", "", Resources.getIcon(0));
        else
            temp = (JLabel)componentPopupMenu.getInvoker();
        Container panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        Container container0 = new JPanel(new BorderLayout());
        container0.add
            (new JLabel("Component name", JLabel.CENTER), BorderLayout.WEST);
        JTextComponent nameText = new JTextField(temp.getText(), 10);
        container0.add(nameText, BorderLayout.CENTER);
        panel.add(container0);

        Container container1 = new JPanel(new BorderLayout());
        container1.add(new JLabel("Class Name", JLabel.CENTER), BorderLayout.WEST);
        JTextComponent classNameText = new JTextField(temp.getToolTipText(), 10);
        container1.add(classNameText, BorderLayout.CENTER);
        panel.add(container1);

        Container container2 = new JPanel(new BorderLayout());
        container2.add(new JLabel("Icon", JLabel.CENTER), BorderLayout.WEST);
        JComboBox iconChoice = new JComboBox(Resources.getAvailableIcons());
        container2.add(iconChoice, BorderLayout.CENTER);
        panel.add(container2);

        if(JOptionPane.showConfirmDialog(this, panel, title,
            JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
        {
            temp.setText(nameText.getText());
            temp.setToolTipText(classNameText.getText());
            temp.setIcon((ImageIcon)iconChoice.getSelectedItem());
            // Only a new button is added to the tab. An edited button is already in place and
            // shows its changes through the setters above.
            if(newComponent)
            {
                currentTab.invalidate();
                currentTab.add(temp);
                currentTab.validate();
                paintImmediately(getVisibleRect());
            }
        }
    }

    private void delToolBarComponent()
    {
        Container currentTab = (Container)getSelectedComponent();
        currentTab.invalidate();
        // The invoker is a button the user clicked on the visible tab, so it is a child of the
        // selected tab panel.
        currentTab.remove(componentPopupMenu.getInvoker());
        currentTab.validate();
        paintImmediately(getVisibleRect());
    }

    /**
     * Makes a button with its text below its icon, in a font 3 points smaller than the label
     * default (12 becomes 9). It listens for popups and registers a drag recognizer on ds. The
     * tooltip carries the class name that the create actions and dragGestureRecognized load.
     */
    private JLabel createToolButton(String label, String comment, ImageIcon icon)
    {
        JLabel temp = new JLabel(label, icon, JLabel.CENTER);
        temp.setFont
            (
                temp.getFont().deriveFont((float)(temp.getFont().getSize()-3))
            );
        temp.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
        temp.setToolTipText(comment);
        temp.setVerticalTextPosition(JLabel.BOTTOM);
        temp.setHorizontalTextPosition(JLabel.CENTER);
        temp.addMouseListener(this);
        ds.createDefaultDragGestureRecognizer
            (temp, DnDConstants.ACTION_COPY_OR_MOVE, this);
        return temp;
    }

    private void editToolBarMenu(MouseEvent event)
    {
        // onButton is true only when the popup was triggered on a tool button, not on a tab
        // panel's background.
        boolean onButton = false;
        if(event.getComponent() instanceof JLabel)
            onButton = true;
        if(componentPopupMenu == null)
        {
            componentPopupMenu = new JPopupMenu();
            componentPopupMenu.setBorder
            (
                BorderFactory.createTitledBorder
                (
                    BorderFactory.createEtchedBorder(),
                    "Edit Toolbar"
                )
            );
            componentPopupMenu.add
                (new JMenuItem("Create object")).addActionListener(this);
            componentPopupMenu.add
                (new JMenuItem("Create MBean")).addActionListener(this);
            componentPopupMenu.addSeparator();
            componentPopupMenu.add
                (new JMenuItem("Add component")).addActionListener(this);
            componentPopupMenu.add
                (new JMenuItem("Edit component")).addActionListener(this);
            componentPopupMenu.add
                (new JMenuItem("Delete component")).addActionListener(this);
            componentPopupMenu.addSeparator();
            componentPopupMenu.add
                (new JMenuItem("Add tab")).addActionListener(this);
            componentPopupMenu.add
                (new JMenuItem("Edit tab name")).addActionListener(this);
            componentPopupMenu.add
                (new JMenuItem("Delete tab")).addActionListener(this);
            componentPopupMenu.addSeparator();
            componentPopupMenu.add(new JMenuItem("Restore defaults")).addActionListener(this);
        }
        // Indexes count the separators: 0 and 1 are the create items, 2 is a separator, 3 is Add
        // component, and 4 and 5 are Edit and Delete component. Only the button-specific items are
        // toggled.
        componentPopupMenu.getComponent(0).setEnabled(onButton);
        componentPopupMenu.getComponent(1).setEnabled(onButton);
        componentPopupMenu.getComponent(4).setEnabled(onButton);
        componentPopupMenu.getComponent(5).setEnabled(onButton);
        // The recorded invoker is what actionPerformed, editToolBarComponent and
        // delToolBarComponent later read to find the clicked button.
        componentPopupMenu.setInvoker(event.getComponent());
        componentPopupMenu.show(event.getComponent(), event.getX(), event.getY());
    }

    /**
     * Dispatches on the menu item's text, so any label changed in editToolBarMenu must also be
     * changed here. The create items pass the invoker's tooltip as the class name.
     */
    public void actionPerformed(ActionEvent event)
    {
        if(event.getSource() instanceof JMenuItem)
        {
            if(((JMenuItem)event.getSource()).getText().equals("Create object"))
                createObject(((JLabel)componentPopupMenu.getInvoker()).getToolTipText());
            else if(((JMenuItem)event.getSource()).getText().equals("Create MBean"))
                createMBean(((JLabel)componentPopupMenu.getInvoker()).getToolTipText());
            else if(((JMenuItem)event.getSource()).getText().equals("Add component"))
                addToolBarComponent();
            else if(((JMenuItem)event.getSource()).getText().equals("Edit component"))
                editToolBarComponent();
            else if(((JMenuItem)event.getSource()).getText().equals("Delete component"))
                delToolBarComponent();
            else if(((JMenuItem)event.getSource()).getText().equals("Add tab"))
                addToolBarTab();
            else if(((JMenuItem)event.getSource()).getText().equals("Edit tab name"))
                editToolBarTab();
            else if(((JMenuItem)event.getSource()).getText().equals("Delete tab"))
                delToolBarTab();
            else if(((JMenuItem)event.getSource()).getText().equals("Restore defaults"))
                restoreToolBarTab();
        }
    }

    public void mouseClicked(MouseEvent event) {}
    /**
     * Both press and release are checked because the popup trigger is reported on press on some
     * platforms and on release on others.
     */
    public void mousePressed(MouseEvent event)
    {
        maybeShowPopup(event);
    }
    public void mouseReleased(MouseEvent event)
    {
        maybeShowPopup(event);
    }
    public void mouseEntered(MouseEvent event) {}
    public void mouseExited(MouseEvent event) {}

    private void maybeShowPopup(MouseEvent event)
    {
        if(event.isPopupTrigger())
            editToolBarMenu(event);
    }

    /*
     * Methods from the DropTargetListener interface.
     */
    public void dragEnter(DropTargetDragEvent dtde)
    {
        // Every drag entering a tab panel is accepted here; the XObject flavor is checked only in
        // drop.
        dtde.acceptDrag
            (DnDConstants.ACTION_COPY_OR_MOVE);
    }

    public void dragExit(DropTargetEvent dte) {}
    public void dragOver(DropTargetDragEvent dtde) {}
    /**
     * After the flavor test, the XObject comes from Utils.getClipboardContents rather than from
     * the transferable. On any failure, the drop is rejected and completed, and the error dialog
     * is queued with invokeLater so it opens after this handler returns.
     */
    public void drop(DropTargetDropEvent event)
    {
        try
        {
            // throws UnsupportedFlavorException if the drop is not an XObject
            event.getTransferable().getTransferData(XObject.XOBJECT_FLAVOR);
            XObject object = (XObject)Utils.getClipboardContents();
            event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
            addToolBarComponent(object);
            event.getDropTargetContext().dropComplete(true);
        }
        catch(UnsupportedFlavorException error)
        {
            error.printStackTrace();
            event.rejectDrop();
            event.dropComplete(true);
            Utils.do4261459WorkAround();
            EventQueue.invokeLater
                (new ThreadDialog(this, error.getMessage(),
                    "UnsupportedFlavorException", JOptionPane.ERROR_MESSAGE));
        }
        catch(Exception error)
        {
            error.printStackTrace();
            event.rejectDrop();
            event.dropComplete(true);
            Utils.do4261459WorkAround();
            EventQueue.invokeLater
                (
                    new ThreadDialog
                        (
                            this,
                            error.toString()+"\n"+error.getMessage(),
                            "Problem dropping object",
                            JOptionPane.ERROR_MESSAGE
                        )
                );
        }
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {}

    /*
     * Methods from the DragGestureListener interface.
     */
    public void dragGestureRecognized(DragGestureEvent dge)
    {
        // Stops here when Utils.acceptDrag4337114WorkAround rejects the gesture.
        if(!Utils.acceptDrag4337114WorkAround(dge))
            return;
        // disable right button
        if(dge.getTriggerEvent().getModifiers() == InputEvent.BUTTON3_MASK)
            return;

        if((dge.getDragAction() & DnDConstants.ACTION_COPY_OR_MOVE) != 0)
        {
            // begin a drag operation.
            XObject object = null;
            try
            {
                // The tooltip must name a loadable class; otherwise ClassNotFoundException shows a
                // "Bad component definition" dialog.
                object = new XObject
                    (
                        Class.forName
                        (
                            ((JLabel)dge.getComponent()).getToolTipText()
                        ),
                        ((JLabel)dge.getComponent()).getIcon()
                    );
                // start the drag operation:
                try
                {
                    // An InvalidDnDOperationException from startDrag is swallowed, so the drag
                    // just does not begin.
                    ds.startDrag(dge, DragSource.DefaultLinkDrop, object, this);
                }
                catch(InvalidDnDOperationException e) {}
            }
            catch(ClassNotFoundException error)
            {
                error.printStackTrace();
                Utils.do4261459WorkAround();
                EventQueue.invokeLater
                    (
                        new ThreadDialog
                            (
                                this,
                                error.getMessage(),
                                "Bad component definition",
                                JOptionPane.ERROR_MESSAGE
                            )
                    );
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /*
     * Methods from the DragSourceListener interface.
     */
    public void dragDropEnd(DragSourceDropEvent evt) {}
    /**
     * These drag-source callbacks do nothing, because drop() does all the work when a button lands
     * on a tab.
     */
    public void dragEnter(DragSourceDragEvent evt) {}
    public void dragExit(DragSourceEvent evt) {}
    public void dragOver(DragSourceDragEvent evt) {}
    public void dropActionChanged(DragSourceDragEvent evt) {}
}
