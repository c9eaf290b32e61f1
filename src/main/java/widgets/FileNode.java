/*
 * Wraps a File as the user object of a tree node for a tree that reads its directories only when
 * opened. Each directory node gets a Boolean false placeholder child. expand swaps that
 * placeholder for the directory's sorted entries that pass the shared filter, giving each
 * subdirectory its own placeholder. The static filter must be set before any listing.
 */
package widgets;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

import utils.ExtensionFileFilter;

/**
* Wrapper class for a File node-entry.
*/
class FileNode {

    /**
     * Static, so one filter serves every node; listFiles calls accept on it for each entry.
     */
    public static ExtensionFileFilter filter;

    protected File m_file;

    /**
        Constructor
        @param file Initial file
     */
    public FileNode(File file) {
      m_file = file;
    }

    /**
        Extract encapsulated file
     */
    public File getFile() { return m_file; }

    /**
        File name, or path if the name is empty
     */ 
    public String toString() {
      // A file-system root such as "/" has an empty name, so its path is shown instead.
      return m_file.getName().length() > 0 ? m_file.getName() : m_file.getPath();
    }

    /**
        List files under this file entry
     */
    public boolean expand(DefaultMutableTreeNode parent) {
      DefaultMutableTreeNode flag = (DefaultMutableTreeNode)parent.getFirstChild();
      if (flag==null) return false;
      Object obj = flag.getUserObject();
      // A Boolean first child marks a node not yet opened; once expanded, the children hold
      // FileNodes, so later calls return false.
      if (!(obj instanceof Boolean)) return false; // Already expanded

      parent.removeAllChildren();
      File[] files = listFiles();
      // Null means this is not a directory or reading it failed; the node is left with no children
      // but still counts as expanded.
      if (files == null) return true;

      // Arrays.sort uses File's own path ordering, not the case-insensitive compareTo below.
      Arrays.sort(files);
      for (int k=0; k<files.length; k++) {
          FileNode newNode = new FileNode(files[k]);
          DefaultMutableTreeNode node = new DefaultMutableTreeNode(newNode);
          if (newNode.hasSubDirs()) {
            // The placeholder lets the tree show an expand handle before the directory is read.
            node.add( new DefaultMutableTreeNode(new Boolean(false)) );
          }
          parent.add(node);
      }

      return true;
   }
    /**
        Check if file node is a directory
     */
    public boolean hasSubDirs() {
      return m_file.isDirectory();
    }
    /**
        Compare this file name with supplied
     */
    public int compareTo(FileNode toCompare) {
      // Compares names ignoring case, so "b.txt" against "A.txt" is positive.
      return  m_file.getName().compareToIgnoreCase
             (toCompare.m_file.getName());
    }
    /**
        Iterate files under this file
     */
    protected File [] listFiles() {
      if (!m_file.isDirectory()) return null;

      try {
       // Any failure while listing, including a null array from File.listFiles, lands in the
       // catch, which shows a warning and returns null.
       File[] rawFiles = m_file.listFiles();
       ArrayList accepted = new ArrayList(rawFiles.length);
       for (int i=0; i<rawFiles.length; i++) {
            if (filter.accept(rawFiles[i])) accepted.add(rawFiles[i]);
       }
       File[] result = new File[accepted.size()];
       for (int i=0; i<result.length; i++) {
            result[i] = (File)accepted.get(i);
       }
       return result;

      } catch (Exception e) {
        e.printStackTrace();
        JOptionPane.showMessageDialog(null,
        "Error reading directory "+m_file.getAbsolutePath(),
        "Warning", JOptionPane.WARNING_MESSAGE);
      }
      return null;
    }

}
