package widgets;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import utils.ExtensionFileFilter;

/**
 * Panel showing the file system roots as a tree, with a
 * drop down menu of file filters below it.
 *
 */
public class JFileTree extends JPanel implements ItemListener 
{
	 protected JTree m_tree;
	 protected DefaultTreeModel m_model;
	 protected JTextField m_display;
	 private JScrollPane scrollPane;
	 private JComboBox filters;
	 /**
	   * Constructor.
	   * Creating a hidden root node with every file system
	   * root as a child, and adding the m_tree, filters and
	   * scrollPane to the GUI. The "All files" filter is
	   * added and selected.
	   */
	public JFileTree() 
	{
		setLayout(new BorderLayout());
		DefaultMutableTreeNode top = new DefaultMutableTreeNode("Computer");
		File[] roots = File.listRoots();
		for (int k=0; k<roots.length; k++) 
		{
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(new FileNode(roots[k]));
			top.add(node);
			// placeholder child so the root can be expanded
			node.add(new DefaultMutableTreeNode(new Boolean(true)));
		}
		m_model = new DefaultTreeModel(top);
		m_tree = new JTree(m_model);
		// The "Computer" node stays hidden, so the file system roots show as top-level entries.
		m_tree.setRootVisible(false);
		m_tree.addTreeExpansionListener(new DirExpansionListener());
		// Without root handles, the top-level roots would show no expand handle once the root is
		// hidden.
		m_tree.setShowsRootHandles(true);
		m_tree.setEditable(false);
		scrollPane = new JScrollPane(m_tree);
		this.add(scrollPane, BorderLayout.CENTER);		
		JPanel p = new JPanel(new BorderLayout());
		p.add(new JLabel("Files of type"), BorderLayout.WEST);
		filters = new JComboBox();
		p.add(filters, BorderLayout.CENTER);
		this.add(p, BorderLayout.SOUTH);
		// FileNode.filter is static, so this default is shared by every JFileTree; it is set
		// directly here because the item listener is only added after the first filter goes into
		// the combo box.
		FileNode.filter = new ExtensionFileFilter("*", "All files");
		this.addFilter(FileNode.filter);
		// Added last, so filling the combo box in the constructor triggers no itemStateChanged
		// call.
		filters.addItemListener(this);
		
	  }
	  
	/**
	  * Converting a TreePath to a DefaultMutableTreeNode Node
	  * @param path
	  * @return node
	  */
	  DefaultMutableTreeNode getTreeNode(TreePath path) 
	  {
	    return (DefaultMutableTreeNode)(path.getLastPathComponent());
	  }
	 

	/**
	  * Converting a DefaultMutableTreeNode Node to a FileNode
	  * @param node
	  * @return the FileNode, or null if the node holds none
	  */
	  FileNode getFileNode(DefaultMutableTreeNode node)
	  {
	    if (node == null)
	      return null;
	    Object obj = node.getUserObject();
	    if (obj instanceof FileNode)
	      return (FileNode)obj;
	    else
	      return null;
	  }
	  
	  @Override
	  public void itemStateChanged(ItemEvent e) 
	  {
		  // Replaces the static filter for every JFileTree, not only this one.
		  FileNode.filter = (ExtensionFileFilter)filters.getSelectedItem();
	  }
	  
	  /**
	  * Add a Extension filter to a drop down menu.
	  * @param filter ExtensionFileFilter
	  */
	  public void addFilter(ExtensionFileFilter filter)
	  {
        filters.addItem(filter);
	  }
	  
	  /**
	   * Returns the node that the last supplied <code>TreePath</code> component represents.
	   *
	   * @param path The <code>TreePath</code> to obtain the path from.
	   *
	   * @return The terminal <code>DefaultMutableTreeNode</code>.
	   */
	  public DefaultMutableTreeNode getNode(TreePath path) 
	  {
	    return (DefaultMutableTreeNode)path.getLastPathComponent();
	  }

	  /**
	   * 
	   * Returns the canonical paths of the leaf files, and of the directories
	   * not expanded yet, in the sub tree that has the node as the root and
	   * that the selected filter accepts.
	   *
	   * This is accomplished by a depth-first enumeration of the sub tree.
	   *
	   * @param root
	   *          The node that represents the root of the sub tree.
	   *
	   * @return The canonical paths of the accepted leaf files.
	   */
	  public ArrayList getAllNodes(final DefaultMutableTreeNode root) 
	  {
	    // The child count is only an initial capacity; the list grows as deeper leaves are found.
	    final ArrayList leaves = new ArrayList(root.getChildCount());

	    final Enumeration dfe = root.depthFirstEnumeration();
	    while(dfe.hasMoreElements()) 
	    {
	      final DefaultMutableTreeNode node = (DefaultMutableTreeNode)dfe.nextElement();
	      if(node.isLeaf() == true)
	      {
	    	// The placeholder leaf of a directory that was never expanded stands for the directory.
	    	final FileNode file = getFileNode(node.getUserObject() instanceof FileNode ? node
	    	                                  : (DefaultMutableTreeNode)node.getParent());
	    	try
	    	{
	    		if(((ExtensionFileFilter)filters.getSelectedItem()).accept(file.getFile()) == true)
	    	        leaves.add(file.getFile().getCanonicalPath());
	    	}
	    	catch(IOException e)
	    	{
	    		// A file whose canonical path cannot be resolved is logged and left out of the
	    		// result.
	    		e.printStackTrace();
	    	}

	        
	      }
	    }

	    return leaves;
	  }
	  
	  /**
	   * Returns the canonical paths of all the nodes the user has selected
	   *
	   * @return All the selected nodes and sub nodes
	   */
	  public ArrayList getSelectedNodes()
	  {
		  ArrayList selectedNodes = new ArrayList();
		  TreePath[] selectionPaths = m_tree.getSelectionPaths();
		  // JTree returns null rather than an empty array when nothing is selected.
		  if(selectionPaths == null)
			  return selectedNodes;
		  
		  for(int i = 0; i < selectionPaths.length; i++)
		  {
			  final DefaultMutableTreeNode node = this.getNode(selectionPaths[i]);

			  // A file or an expanded directory gives its own path, a collapsed directory the
			  // files under it.
			  if(node.getUserObject() instanceof FileNode && (node.isLeaf() || m_tree.isExpanded(selectionPaths[i])))
			  {
			    try
			    {
			        selectedNodes.add(((FileNode)node.getUserObject()).getFile().getCanonicalPath());
			    }
			    catch (IOException e)
			    {
			        e.printStackTrace();
			    }
			  }
			  else if(m_tree.isExpanded(selectionPaths[i]) == false)
			  {
				  ArrayList nodes = this.getAllNodes(node);
				  for(int j = 0; j < nodes.size(); j++)
					  selectedNodes.add(nodes.get(j));
			  }
		  }
		  
		  return selectedNodes;
	  }
	  
	  /**
	   * 
	   * Tree Expansion Listener
	   *
	   */
	  class DirExpansionListener implements TreeExpansionListener 
	  {
		/**
		   * Notified when a node is expanded; expands the folder
		   * of the node and reloads the node in the model if
		   * its contents changed.
		   * @param event
		   */
	    public void treeExpanded(TreeExpansionEvent event) 
	    {
	      final DefaultMutableTreeNode node = getTreeNode(event.getPath());
	      FileNode fnode = getFileNode(node);
	      // Reloads only when expand reports a change; nodes without a FileNode are ignored.
	      if (fnode!=null && fnode.expand(node))
	      {
	        Runnable runnable = new Runnable() 
	        {
	          public void run() 
	          {
	        	  m_model.reload(node);
	          }
	        };
	        
	        // The reload is queued on the event dispatch thread instead of running inside the
	        // listener, so the tree finishes handling this expansion before the node's children
	        // are rebuilt.
	        SwingUtilities.invokeLater(runnable);
	        }
	    }
	    
	    /**
		   * Notified when a node is collapsed.
		   * @param event
		   */
	    public void treeCollapsed(TreeExpansionEvent event) {}
	  }
	  
	  public static void main(String[] args)
	  {
		  JFileTree t = new JFileTree();
		  JFrame f = new JFrame();
		  f.getContentPane().add(t);

		  f.pack();
		  // Overrides the packed size, so the window always opens at 640 by 480.
		  f.setSize(640, 480);
		  f.setVisible(true);
	  }
	  

}
