/*
 * Lets the user pick class and jar files in a file tree and loads them into a drag-and-drop list
 * of classes. Load runs loadSelectedFiles. That method expands selected directories one level,
 * sends jars to loadJar and single class files to loadClassFile, and then adds every loaded class
 * to the list. The two create buttons pass the selected class to the owning Jam to do the
 * creating. A file or class that fails to load is printed to standard output and skipped.
 */
package jam;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import utils.ExtensionFileFilter;
import utils.Resources;

import widgets.DnDList;
import widgets.JFileTree;

/**
 * Internal frame that loads classes from the .class and .jar files chosen in a file tree into a
 * list. A class can be dragged out of the list, or an object or an MBean of it created.
 */
public class ClassBrowser extends JInternalFrame implements ActionListener {

    /**
     * Receives the create requests from the two create buttons.
     */
    private Jam jam;
    private JFileTree fileTree;
    private DnDList classList;

    public ClassBrowser(Jam jam) {
        // Resizable, not closable, maximizable and iconifiable.
        super("Class Browser", true, false, true, true);
        this.jam = jam;
        fileTree = new JFileTree();
        fileTree.addFilter(new ExtensionFileFilter("class", "Class files"));
        fileTree.addFilter(new ExtensionFileFilter("jar", "Jar files"));

        JPanel filePanel = new JPanel(new BorderLayout());
        filePanel.add(fileTree, BorderLayout.CENTER);
        filePanel.add(button("Load"), BorderLayout.SOUTH);

        JPanel classPanel = new JPanel(new BorderLayout());
        classPanel.setBorder(new TitledBorder(new EtchedBorder(), "Classes"));
        // Items are XObject wrappers around Class objects, which actionPerformed relies on when it
        // casts the selection.
        classPanel.add(new JScrollPane(classList = new DnDList()), BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        buttons.add(button("Create object"));
        buttons.add(button("Create MBean"));
        classPanel.add(buttons, BorderLayout.SOUTH);

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, filePanel, classPanel);
        // the file tree gets most of the room the frame has beyond the preferred sizes
        splitPane.setResizeWeight(0.8);
        getContentPane().add(splitPane);
        setFrameIcon(Resources.getSmallIcon(40));
    }

    private JButton button(String text) {
        JButton button = new JButton(text);
        button.addActionListener(this);
        return button;
    }

    /**
     * Adds the frame to the desktop, packs it, gives it a fixed 300 by 480 size, then iconifies it
     * before showing it.
     */
    public void postAdd(JDesktopPane desktop) {
        desktop.add(this);
        pack();
        setSize(300, 480);
        try {
            // A listener can veto iconifying. The frame is then still shown, just not iconified.
            setIcon(true);
        } catch (PropertyVetoException ex) {
            ex.printStackTrace();
        }
        setVisible(true);
    }

    /**
     * Loads the classes of the selected files, and of the files in the selected directories, into
     * the list and returns them.
     */
    public ArrayList loadSelectedFiles() {
        ArrayList loaded = new ArrayList();
        ArrayList files = new ArrayList();
        ArrayList paths = fileTree.getSelectedNodes();
        for (int i = 0; i < paths.size(); i++) {
            File file = new File((String) paths.get(i));
            // A directory contributes only its direct entries. Subdirectories match neither suffix
            // below, so their contents are never read.
            if (file.isDirectory()) {
                files.addAll(Arrays.asList(file.listFiles()));
            } else {
                files.add(file);
            }
        }
        for (int i = 0; i < files.size(); i++) {
            File file = (File) files.get(i);
            try {
                // Files are told apart by name suffix only, and any other file is ignored. The
                // catch sits inside the loop, so one failing file does not stop the rest.
                if (file.getName().endsWith(".jar")) {
                    loadJar(file, loaded);
                } else if (file.getName().endsWith(".class")) {
                    loaded.add(loadClassFile(file));
                }
            } catch (Throwable t) {
                System.out.println("Unable to load classes from " + file + " : " + t);
            }
        }
        // Every class gets the same icon, and list items are added only after every file has been
        // tried.
        for (int i = 0; i < loaded.size(); i++) {
            classList.addItem(new XObject(loaded.get(i), Resources.getIcon(0)));
        }
        return loaded;
    }

    private void loadJar(File file, ArrayList loaded) throws Exception {
        // Each jar gets its own class loader, so a class in one jar cannot see classes in another
        // jar chosen at the same time.
        ClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()});
        JarFile jar = new JarFile(file);
        try {
            Enumeration entries = jar.entries();
            while (entries.hasMoreElements()) {
                String name = ((JarEntry) entries.nextElement()).getName();
                // Entries with a '-' in the name, such as module-info.class, are skipped. Removing
                // the six characters of ".class" and swapping slashes turns "pkg/Foo.class" into
                // "pkg.Foo".
                if (name.endsWith(".class") && name.indexOf('-') < 0) {
                    name = name.substring(0, name.length() - 6).replace('/', '.');
                    try {
                        // A class that fails, for instance over a missing dependency, is printed
                        // and skipped while the rest of the jar still loads.
                        loaded.add(loader.loadClass(name));
                    } catch (Throwable t) {
                        System.out.println("Unable to load " + name + " : " + t);
                    }
                }
            }
        } finally {
            // Closed even when reading the entries throws.
            jar.close();
        }
    }

    /**
     * The class's package is not known from the file alone, so each enclosing directory is tried
     * in turn as the class path root, from the nearest out.
     */
    private Class loadClassFile(File file) throws ClassNotFoundException {
        // For /a/b/pkg/Foo.class the first try is root /a/b/pkg with name Foo. Then comes /a/b
        // with pkg.Foo, then /a with b.pkg.Foo, and so on up to the file system root. The first
        // try that loads is returned.
        String name = file.getName().substring(0, file.getName().length() - 6);
        for (File root = file.getParentFile(); root != null; root = root.getParentFile()) {
            try {
                // Under the wrong root the file is found, but defining it under the wrong name
                // fails with an Error, so Throwable is caught. A new loader is made for each try.
                return new URLClassLoader(new URL[] {root.toURI().toURL()}).loadClass(name);
            } catch (Throwable t) {
                name = root.getName() + "." + name;
            }
        }
        // Reached only when every enclosing directory has failed.
        throw new ClassNotFoundException(file.toString());
    }

    public void actionPerformed(ActionEvent e) {
        // Buttons are told apart by their text, so these strings must match the labels given in
        // the constructor.
        String command = ((JButton) e.getSource()).getText();
        if (command.equals("Load")) {
            loadSelectedFiles();
            return;
        }
        XObject selected = (XObject) classList.getSelectedValue();
        // With no class selected, the create buttons do nothing.
        if (selected == null) {
            return;
        }
        if (command.equals("Create object")) {
            jam.createObject((Class) selected.getObject());
        } else if (command.equals("Create MBean")) {
            jam.createMBean((Class) selected.getObject());
        }
    }
}
