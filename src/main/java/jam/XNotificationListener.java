/*
 * Builds an internal frame that collects JMX notifications into a sortable table. MBeans dragged
 * onto the broadcaster list are registered with their MBean server, using this frame as the
 * listener, and appear as list entries. Each incoming notification then becomes one table row, and
 * handleNotification always moves onto the event thread before touching the table. The Remove
 * button unregisters the selected broadcasters, Clear empties the table, and a drag gesture on the
 * table drags the value of the selected cell. After construction, postAdd places the frame on a
 * desktop.
 */
package jam;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GridLayout;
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
import java.beans.PropertyVetoException;
import java.io.Serializable;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.plaf.BorderUIResource;
import javax.swing.table.DefaultTableModel;

import utils.Resources;
import utils.TableSorter;
import utils.Utils;

import widgets.ThreadDialog;

/**
 * A handler for classes that want to trap notification events.
 */
public class XNotificationListener extends JInternalFrame implements
                                    DropTargetListener,
                                    DragGestureListener,
                                    DragSourceListener,
                                    ListCellRenderer,
                                    NotificationListener,
                                    ActionListener,
                                    Serializable
{

    /**
     * Row building in handleNotification fills index i for column i, so reordering these names
     * means reordering those assignments too.
     */
    public static final String[] columnNames = new String[] {"TimeStamp", "Event",
                                                                "SequenceNumber",
                                                                "Message",
                                                                "Type", "Source",
                                                                "UserData"};
    /**
     * Its model is the TableSorter built in setupScreen; other methods cast it to
     * DefaultTableModel.
     */
    private JTable notifications;
    private DropTarget dropTarget;
    /**
     * Holds XObject entries wrapping XMBean references. The renderer casts each entry to
     * JComponent and paints it directly.
     */
    private JList broadcasterList;
    /**
     * Used both to install the gesture recognizer on the table and to start drags from it.
     */
    private DragSource dragSource;

    public XNotificationListener()
    {
        // Arguments are title, resizable, closable, maximizable and iconifiable, so the user
        // cannot close this frame, only iconify it.
        super("Notifications", true, false, true, true);
        setupScreen();
        setFrameIcon(Resources.getSmallIcon(43));
    }

    private void setupScreen()
    {
        Container content = getContentPane();
        JPanel notificationsPanel = new JPanel(new GridLayout(1, 1));
        notificationsPanel.setBorder(new TitledBorder(new EtchedBorder(), "Notifications recieved"));
        TableSorter model;
        // The table starts with zero rows; rows are added only by handleNotification.
        notificationsPanel.add(new JScrollPane(notifications = new JTable(model = new TableSorter(columnNames, 0)), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
        notifications.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        dragSource = new DragSource();
        // Recognized gestures on the table arrive in dragGestureRecognized.
        dragSource.createDefaultDragGestureRecognizer(notifications, DnDConstants.ACTION_COPY_OR_MOVE, this);

        // Registers the sorter's mouse listener on the table header.
        model.addMouseListenerToHeaderInTable(notifications);

        JPanel boxSource = new JPanel(new BorderLayout());
        boxSource.setBorder(new TitledBorder(new EtchedBorder(), "Broadcasters"));
        boxSource.add(new JScrollPane(broadcasterList = new JList(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
        // The button is fetched back as component 1 because it is the second child added.
        // actionPerformed tells buttons apart by their text, so renaming "Remove" or "Clear"
        // silently disables them.
        boxSource.add(new JButton("Remove"), BorderLayout.SOUTH);
        ((JButton)boxSource.getComponent(1)).addActionListener(this);
        // This frame renders the list cells, so every list entry must be a Component.
        broadcasterList.setCellRenderer(this);
        broadcasterList.setModel(new DefaultListModel());
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(new JButton("Clear"));
        ((JButton)buttonPanel.getComponent(0)).addActionListener(this);

        content.setLayout(new BorderLayout());
        content.add(notificationsPanel, BorderLayout.CENTER);
        content.add(boxSource, BorderLayout.WEST);
        content.add(buttonPanel, BorderLayout.SOUTH);
        // Only the list accepts drops, handled in drop(); the table is only a drag source.
        broadcasterList.setDropTarget(new DropTarget(broadcasterList, this));
    }

    /**
     * The frame is added and packed, then given a fixed 600x240 size that overrides the packed
     * size, then iconified. A vetoed iconify is only printed, and the frame is still made visible.
     */
    public void postAdd(JDesktopPane p)
    {
        p.add(this);
        this.pack();
        this.setSize(600, 240);
        try
        {
            this.setIcon(true);
        }
        catch (PropertyVetoException e)
        {
            e.printStackTrace();
        }
        this.setVisible(true);
    }

    /**
     * Removes the listener from the events, and then removes the X entry.
     *
     */
    private void removeSelectedBroadcasters()
    {
        // The selection is copied to an array first because the model shrinks while the loop runs.
        Object[] selected = broadcasterList.getSelectedValuesList().toArray();
        DefaultListModel model = (DefaultListModel)broadcasterList.getModel();
        XMBean ref = null;
        XObject temp = null;
        for (int c=0; c<selected.length; c++)
        {
            // Each removal also clears the entries equal to it, so a selected entry is looked up
            // again and skipped when an earlier removal has already cleared it.
            int index = model.indexOf(selected[c]);
            if (index < 0) continue;
            try
            {
                // The cast assumes the entry wraps an XMBean, which holds because drop adds only
                // XMBean entries.
                temp = (XObject)model.getElementAt(index);
                ref = (XMBean)temp.getObject();
                // Removing by name and listener drops every registration this frame has on that
                // MBean, so duplicate entries for it become stale together.
                ref.getMBeanServer().removeNotificationListener(ref.getObjectName(), this);
            }
            catch (ListenerNotFoundException | InstanceNotFoundException ignored) {}
            catch (Throwable rex)
            {
                final Throwable x;
                rex.printStackTrace();
                (x = Utils.getActualException(rex)).printStackTrace();
                Utils.do4261459WorkAround();
                EventQueue.invokeLater(new ThreadDialog(this, x.getMessage() + "\n" + x.toString(), "Problem removing broadcaster", JOptionPane.ERROR_MESSAGE));
            }
            finally
            {
                // Runs on every outcome, so the entry disappears even when the listener was
                // already gone or the MBean no longer exists. Other errors are also shown in a
                // dialog.
                model.removeElementAt(index);
            }
            // removeElement matches by equals and returns false once nothing matches. For example,
            // an MBean dropped twice leaves no leftover entry.
            if (temp != null)
            {
                // find any additional entry in the list box...
                while (true) if (!model.removeElement(temp)) break;
            }
        }
    }

    /** Implements javax.management.NotificationListener */
    public void handleNotification(final Notification notification, final Object handback)
    {
        // Notifications come on the MBean server's delivery threads; the table is changed on the
        // event thread only.
        if (!EventQueue.isDispatchThread())
        {
            // The same call is re-posted to the event thread, where the dispatch-thread check
            // passes and the row is added.
            EventQueue.invokeLater(new Runnable()
            {
                public void run()
                {
                    handleNotification(notification, handback);
                }
            });
            return;
        }
        try
        {
            DefaultTableModel model = (DefaultTableModel)notifications.getModel();
            Object[] row = new Object[columnNames.length];
            // Column 1 holds the Notification object itself, so dragging that cell drags the whole
            // notification.
            row[0] = new Long(notification.getTimeStamp());
            row[1] = notification;
            row[2] = new Long(notification.getSequenceNumber());
            row[3] = notification.getMessage();
            row[4] = notification.getType();
            row[5] = notification.getSource();
            row[6] = notification.getUserData();
            model.addRow(row);
            // After addRow, a whole-table change event is also passed to the sorter's
            // newDataAvailable.
            model.newDataAvailable(new TableModelEvent(model));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /** Implements javax.swing.ListCellRenderer */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        // The entry component itself is restyled: blue with an etched border when selected,
        // otherwise this frame's foreground and no border.
        if (isSelected)
        {
            ((JComponent)value).setForeground(Color.blue);
            ((JComponent)value).setBorder(BorderUIResource.getEtchedBorderUIResource());
        }
        else
        {
            ((JComponent)value).setForeground(getForeground());
            ((JComponent)value).setBorder(null);
        }
        return (Component)value;
    }

    /** Implements the Action Listener */
    public void actionPerformed(ActionEvent ev)
    {
        // Buttons are dispatched by label text, not by reference.
        if (ev.getSource() instanceof javax.swing.JButton)
        {
            if (((JButton)ev.getSource()).getText().equals("Remove"))
            {
                removeSelectedBroadcasters();
            }
            if (((JButton)ev.getSource()).getText().equals("Clear"))
            {
                // Removes all the entries from the list...
                DefaultTableModel model = (DefaultTableModel)notifications.getModel();
                // Rows are removed from the top one at a time until the count reaches zero; an
                // empty table just skips the loop.
                notifications.invalidate();
                while (model.getRowCount() > 0) model.removeRow(0);
                notifications.validate();
            }
        }
    }

    public void dragEnter(DropTargetDragEvent e)
    {
        // Every drag is accepted on entry; the content is checked only in drop().
        e.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    }

    public void dragExit(DropTargetEvent e)
    {
    }

    public void dragOver(DropTargetDragEvent e)
    {
    }

    public void drop(DropTargetDropEvent e)
    {
        boolean accepted = false;
        try
        {
            // This throws when the transferable lacks the XObject flavor, which leads to rejection
            // below. The returned data is not used, and the object is read from
            // Utils.getClipboardContents instead.
            e.getTransferable().getTransferData(XObject.XOBJECT_FLAVOR);
            XObject dropped = (XObject)Utils.getClipboardContents();
            // The drop is accepted and completed before its content is examined. Any later failure
            // is therefore reported only in a dialog, and the accepted flag stops a second
            // completion.
            e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
            e.dropComplete(true);
            accepted = true;

            // A dropped Class gets an error dialog and adds nothing.
            if (dropped.getObject() instanceof Class)
            {
                Utils.do4261459WorkAround();
                EventQueue.invokeLater(new ThreadDialog(this, "You cannot drop a class here", "Not a valid event broadcaster", JOptionPane.ERROR_MESSAGE));
                return;
            }
            if (dropped.getObject() instanceof XMBean)
            {
                try
                {
                    XMBean ref = (XMBean)dropped.getObject();
                    // A null filter and handback pass every notification from the MBean to
                    // handleNotification. The list entry is added only if registration succeeds.
                    ref.getMBeanServer().addNotificationListener(ref.getObjectName(), this, null, null);
                    ((DefaultListModel)broadcasterList.getModel()).addElement(new XObject(ref, ref.getIcon()));
                }
                catch (Throwable rex)
                {
                    Throwable x = Utils.getActualException(rex);
                    Utils.do4261459WorkAround();
                    EventQueue.invokeLater(new ThreadDialog(this, x.getMessage(), "Problem adding broadcaster", JOptionPane.ERROR_MESSAGE));
                }
                return;
            }
            // Any other object type lands in the catch below. Because the drop was already
            // accepted, this only shows a dialog.
            throw new Exception("Only MBeans can be dropped here");
        }
        catch (Throwable rex)
        {
            Throwable x;
            rex.printStackTrace();
            (x = Utils.getActualException(rex)).printStackTrace();
            // A drop already accepted and completed is not rejected or completed again.
            if (!accepted)
            {
                // Only a drop that failed before acceptance is rejected and then completed.
                e.rejectDrop();
                e.dropComplete(true);
            }
            Utils.do4261459WorkAround();
            EventQueue.invokeLater(new ThreadDialog(this, x.toString() + "\n" + x.getMessage(), "Problem dropping object", JOptionPane.ERROR_MESSAGE));
        }
    }

    public void dropActionChanged(DropTargetDragEvent e)
    {

    }

    public void dragGestureRecognized(DragGestureEvent e)
    {
        // The gesture first has to pass the Utils check, and then it must be a copy or move.
        if (!Utils.acceptDrag4337114WorkAround(e)) return;
        if ((e.getDragAction() & DnDConstants.ACTION_COPY_OR_MOVE) == 0) return;
        try
        {
            // With nothing selected, the row index is -1. getValueAt then throws, and the empty
            // catch below ends the gesture quietly.
            Object o = ((DefaultTableModel)notifications.getModel())
                        .getValueAt(  notifications.getSelectedRow(),
                                        notifications.getSelectedColumn());
            if (o != null)
            {
                // A null cell starts no drag; otherwise the value is wrapped in an XObject to
                // serve as the transferable.
                XObject x = new XObject(o, Resources.getIcon(0));
                try
                {
                    // This frame is the drag source listener, and all of its source callbacks are
                    // empty.
                    dragSource.startDrag(e, DragSource.DefaultLinkDrop, x, this);
                }
                catch (InvalidDnDOperationException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        catch (Exception ex)
        {
            // user has clicked on unknown content...
        }
    }

    /**
     * Nothing happens on the source side when a drag ends, since the table keeps its rows.
     */
    public void dragDropEnd(DragSourceDropEvent e)
    {
    }

    public void dragEnter(DragSourceDragEvent e)
    {
    }

    public void dragExit(DragSourceEvent e)
    {
    }

    public void dragOver(DragSourceDragEvent e)
    {

    }

    public void dropActionChanged(DragSourceDragEvent e)
    {
    }

}
