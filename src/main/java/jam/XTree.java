/*
 * Builds a tree of MBeans from their ObjectNames: a domain node under the root, one node per key
 * property beneath it, and the MBean as the deepest node. Each ObjectName becomes a Dn, a list of
 * Tokens ordered from the MBean up to the domain, and every token gets a hash key naming the path
 * from that token up to the domain. The nodes map ties each hash key to its tree node, so adding a
 * bean reuses existing ancestors and deleting one can find its nodes again. addChildNode keeps
 * siblings sorted by their text, and changeNodeValue re-sorts a node when its text changes.
 */
package jam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class XTree extends XMBeanTree {

    /**
     * Keyed by Dn.getHashKey values; each entry is removed together with its node.
     */
    private HashMap nodes = new HashMap();

    public XTree() {
	this(new DefaultMutableTreeNode("Tree"));
    }

    public XTree(TreeNode root) {
	super(root);
    }

    /**
     * The map is cleared as well, so that no key keeps pointing at a node that has left the tree.
     */
    public void removeAll() {
	super.removeAll();
        nodes.clear();
    }

    /**
     * Deletes an MBean from the view.  If any nodes
     * become empty as a result, they will
     * be deleted (recursively) as well.
     */
    public synchronized void delMBeanFromView(XMBServerSkeleton mbsc, ObjectName objectName) {
        Token t = null;
        // Token 0 is the MBean itself, and its key is the full hash Dn.
        Dn dn = buildDn(mbsc, objectName);
        if (dn.size() > 0) {
            DefaultTreeModel mdl = (DefaultTreeModel)getModel();
            t = dn.getToken(0);
            String key = dn.getHashKey(t);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodes.get(key);
            if (node != null) {
                // The root is never removed.
                if (!node.isRoot()) {
                    DefaultMutableTreeNode p =
                        (DefaultMutableTreeNode)node.getParent();
                    mdl.removeNodeFromParent(node);
                    nodes.remove(key);
                    // The walk starts at level 1 because p is the node for token 1.
                    delParentFromView(dn, 1, p);
                }
            }
        }
    }

    /**
     * Removes empty parent nodes that hold no MBean,
     * recursively, from the tree view.
     */
    protected DefaultMutableTreeNode delParentFromView(Dn dn, int level,
                                                       DefaultMutableTreeNode node) {
        // Climbs toward the root, removing each leaf that holds no XMBean along with its map key.
        // It stops at the root, at a node that still has children, or at a node holding an MBean.
        // The returned node is not used by delMBeanFromView.
        if (node.isRoot()) {
            return node;
        } else {
            if ((node.isLeaf())&&
                (!(node.getUserObject() instanceof XMBean))) {
                DefaultMutableTreeNode p =
                    (DefaultMutableTreeNode)node.getParent();
                removeChildNode(node);
                Token t = dn.getToken(level);
                String key = dn.getHashKey(t);
                nodes.remove(key);
                delParentFromView(dn, level + 1, p);
            }
            return node;
        }
    }

    /**
     * Adds an MBean to the view, creating any
     * missing parent nodes.
     */
    public synchronized void addMBeanToView(XMBServerSkeleton mbsc, ObjectName objectName)
	throws InstanceNotFoundException {
	DefaultMutableTreeNode rootNode = null;
	DefaultMutableTreeNode currentNode = null;
	DefaultMutableTreeNode node = null;

        // Example: domain D with key list "type=Foo,name=Bar" gives tokens [name=Bar, type=Foo,
        // domain=D] with keys "name=Bar3,type=Foo2,domain=D1", "type=Foo2,domain=D1" and
        // "domain=D1".
        Dn dn = buildDn(mbsc, objectName);

        if (dn.size() == 0) return;
	Token t = dn.getToken(0);
            
        // Counts the nodes created in this call; 0 means the MBean's own node already existed.
        int order = 0;

	String key = dn.getHashKey(t);
        if (!nodes.containsKey(key)) {
	    rootNode = createDnNode(dn, t, mbsc, objectName);
	    if (rootNode == null) return;
	    nodes.put(key, rootNode);
	    order++;
        } else {
            rootNode =
                (DefaultMutableTreeNode)nodes.get(key);
            // An existing MBean node gets a fresh XMBean; changeNodeValue moves it if its new text
            // sorts differently.
            changeNodeValue(rootNode, createXMBean(objectName, mbsc, t));
        }

        currentNode = rootNode;

        // Walks from the MBean's parent up to the domain, linking the chain bottom-up.
        for (int i=1; i < dn.size(); i++) {
            t = dn.getToken(i);
            key = dn.getHashKey(t);

            if (nodes.containsKey(key)) {
                // Stops at the first ancestor already in the tree. The new chain is hung under it
                // only if this call created something; existing nodes above are left as they are.
                if (order != 0) {
                    node = (DefaultMutableTreeNode)nodes.get(key);
                    addChildNode(node, currentNode);
                }
                return;
            }

            // The domain node is attached straight to the root, before its child is linked below
            // it.
            if (t.getKey().equals("domain")) {
                node = createDomainNode(dn, t);
                if (node != null) addChildNode(getRoot(), node);
            } else {
                node = createSubDnNode(dn, t);
                // A null node is skipped, and currentNode is then linked under the node of the
                // next token up.
                if (node == null) continue;
            }
            nodes.put(key, node);
            // Note the argument order: node is the parent and currentNode the child.
            addChildNode(node, currentNode);
            order++;
            currentNode = node;
            node = null; 
        }
    }

    /**
     * Changes the value of <code>node</code> to the supplied
     * new <code>userObject</code>.
     */
    public synchronized void changeNodeValue(DefaultMutableTreeNode node,
                                             Object userObject) {

        // A copy with the new value is compared against the node; if both sort alike, the value
        // changes in place, otherwise the node is removed and reinserted so its siblings stay
        // ordered.
        if (node instanceof Comparable) {
            DefaultMutableTreeNode other = (DefaultMutableTreeNode)node.clone();
            other.setUserObject(userObject);
            if (((Comparable)node).compareTo(other) == 0) {
                super.changeNodeValue(node, userObject);
            } else {
                DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();
                removeChildNode(node);
                node.setUserObject(userObject);
                addChildNode(parent, node);
            }
        } else {
            super.changeNodeValue(node, userObject);
        }
    }

    public synchronized void addChildNode(DefaultMutableTreeNode parent,
                                          DefaultMutableTreeNode child) {

        // For Comparable children, the child is inserted before the first sibling that is not less
        // than it. For example, adding "b" to children "a","c" puts it at index 1; an equal
        // sibling also gets the new child placed before it.
        int n = parent.getChildCount();
        
        if (n == 0) {
            super.addChildNode(parent, child);
        } else if (child instanceof Comparable) {

	    DefaultMutableTreeNode nc = null;
            int i;
            for (i=0; i < n; i++) {
                nc = (DefaultMutableTreeNode)parent.getChildAt(i);
                if (((Comparable)child).compareTo(nc) < 0) {
                    super.addChildNode(parent, child, i);
                    break;
                } else if (((Comparable)child).compareTo(nc) == 0) {
                    super.addChildNode(parent, child, i);
                    break;
                }
            }

	    // i equals n only if no break happened, meaning every sibling sorts lower, so the child is
	    // appended.
	    if (i == n) super.addChildNode(parent, child, n);

        } else {

            // A child that is not Comparable always goes last.
            super.addChildNode(parent, child, n);
        }
    }

    public DefaultMutableTreeNode createDomainNode(Dn dn, Token t) {
	return new OrderedDefaultMutableTreeNode(dn.getDomain());
    }

    public DefaultMutableTreeNode createDnNode(Dn dn, Token t,
                                               XMBServerSkeleton mbsc,
                                               ObjectName objectName)
	throws InstanceNotFoundException {
	// The MBean's own node holds an XMBean rather than plain text.
	return new OrderedDefaultMutableTreeNode(createXMBean(objectName, mbsc, t));
    }

    public DefaultMutableTreeNode createSubDnNode(Dn dn, Token t) {
	// Intermediate nodes show only the property value, for example "Foo" for "type=Foo".
	return new OrderedDefaultMutableTreeNode(t.getValue());
    }

    public XMBean createXMBean(ObjectName objectName,
                               XMBServerSkeleton mbsc, Token t)
	throws InstanceNotFoundException {
        // The node text becomes the token value, for example "Bar" for "name=Bar".
        String value = t.getValue();
        XMBean result = new XMBean(objectName, mbsc);
        if (value != null) result.setText(value);
        return result;
    }

    public static class OrderedDefaultMutableTreeNode 
	extends DefaultMutableTreeNode
	implements Comparable {

	public OrderedDefaultMutableTreeNode(Object obj) {
	    super(obj);
	}

	public int compareTo(Object o) {
	    // Ordering uses the nodes' text only, so two nodes with the same text compare as 0.
	    return this.toString().compareTo(o.toString());
	}
    }

    /**
     * One "key=value" element of a Dn, plus the hash token that makes it unique within its Dn.
     */
    public static class Token {

        private String keyDn;
        private String token;
        private String hashToken;
        private String key;
        private String value;

        public Token(String keyDn, String token) {
            this.keyDn = keyDn;
            this.token = token;
            buildKeyValue();
        }

        public Token(String keyDn,
                     String token, String hashToken) { 
            this.keyDn      = keyDn;
            this.token      = token;
            this.hashToken  = hashToken;
            buildKeyValue();
        }

        public String getKeyDn() { 
            return keyDn; 
        }

        public String getToken() { 
            return token; 
        }

	/**
	 * setValue and setKey rebuild the token text but leave hashToken unchanged.
	 */
	public void setValue(String value) {
	    this.value = value;
	    token = key + "=" + value;
	}

	public void setKey(String key) {
	    this.key = key;
	    token = key + "=" + value;
	}

        public void setKeyDn(String keyDn) { 
            this.keyDn = keyDn; 
        }

        public void setHashToken(String hashToken) { 
            this.hashToken = hashToken; 
        }

        public String getHashToken() { 
            return hashToken; 
        }

	public String getKey() {
	    return key;
	}

	public String getValue() {
	    return value;
	}

        public String toString() { 
            return getToken(); 
        }

        /**
         * Equality and hashCode depend only on the token text, not on keyDn or hashToken.
         */
        public boolean equals(Object o) {
            if (o instanceof Token)
                return token.equals(((Token)o).getToken());
            else
                return false;
        }

        public int hashCode() {
            return token.hashCode();
        }

        private void buildKeyValue() {
            // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c"; without '=', key
            // and value are both the whole token.
            int index = token.indexOf("=");
            if (index < 0) { 
                key = value = token;
            } else {
                key   = token.substring(0, index);
                value = token.substring(index + 1, token.length());
            }
        }

    }

    /**
     * Tokens are ordered from the MBean up to the domain once buildDn has finished; hashDn is the
     * comma-joined list of their hash tokens.
     */
    public static class Dn {

        private String domain;
        private String dn;
        private ArrayList tokens = new ArrayList(8);
        private String hashDn;          

        public Dn(String domain, String dn) {
            this.domain = domain;
            this.dn = dn;
        }

        public void clearTokens() { 
            tokens.clear(); 
        }

        public void addToken(Token t) { 
            tokens.add(t); 
        }

        public void addToken(int pos, Token t) { 
            tokens.add(pos, t); 
        }

        public void setToken(int pos, Token t) { 
            tokens.set(pos, t); 
        }

        public void removeToken(int pos) { 
            tokens.remove(pos); 
        }

        public Token getToken(int pos) { 
            return (Token)tokens.get(pos); 
        }

        public void reverseOrder() {

            // Builds a new list, so any earlier reference to the old list keeps its order.
            ArrayList newList = new ArrayList(tokens.size());
            for (int i = tokens.size() - 1; i >= 0; i--)
                newList.add(tokens.get(i));

            tokens = newList;
        }

        /* returns number of Token in Dn */
        public int size() { return tokens.size(); }

        /* returns domain */
        public String getDomain()       { return domain; }

        /* returns Dn */
        public String getDn()           { return dn; }

        /* returns HashDn */
        public String getHashDn()       { return hashDn; }

        public String getHashKey(Token token) {
            // Returns the suffix of hashDn that starts at the first occurrence of the token's hash
            // token.
            int pos      = getHashDn().indexOf(token.getHashToken());
            return getHashDn().substring(pos, getHashDn().length());
        }

        /**
         * Each token without a hash token gets its text plus its distance from the end, so the
         * last token gets 1. For [name=Bar, type=Foo, domain=D] the result is
         * "name=Bar3,type=Foo2,domain=D1".
         */
        public void computeHashDn() {

            String hashToken = null;
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < tokens.size(); i++) {

                Token t = (Token)tokens.get(i);
                hashToken = t.getHashToken();

                // A hash token that is already set is kept.
                if (hashToken == null) {
                    hashToken =
                        t.getToken() + "" + (tokens.size() - i);
                    t.setHashToken(hashToken);
                }

                buf.append(hashToken).append(",");
            }
            // Drops the trailing comma; with no tokens, hashDn becomes the empty string.
            if (tokens.size() > 0)
                hashDn = buf.substring(0, buf.length() - 1);
            else  hashDn = "";
        }

        public String toString() {
            return  tokens.toString();
        }
    }

    protected Object getExpandedPathKey(TreePath p) {
	return super.getExpandedPathKey(p);
    }

    protected void expandNodePath(TreePath p) {
	super.expandNodePath(p);
    }

    public final Dn buildDn(XMBServerSkeleton mbsc, ObjectName objectName) {
	// Order matters: the domain token is inserted first, the list is reversed so the domain ends
	// up last, and hash tokens are numbered only after that.
	Dn dn = buildDn(objectName.getDomain(),
			objectName.getKeyPropertyListString(),
			mbsc, objectName);
	updateDn(dn, mbsc, objectName);
	dn.reverseOrder();
        dn.computeHashDn();
	return dn;
    }

    public Dn buildDn(String domain, String dn,
                      XMBServerSkeleton mbsc,
                      ObjectName objectName) {

	Dn result   = new Dn(domain, dn);
        String key  = "no_key";
        // Splits the key property list at commas, giving every token keyDn "no_key".
        StringTokenizer tok = new StringTokenizer(dn, ",");
        while (tok.hasMoreTokens()) {
            result.addToken(new Token(key, tok.nextToken()));
        }

	return result;
    }

    public void updateDn(Dn dn, XMBServerSkeleton mbsc,
			 ObjectName objectName) {
        // The domain token is prepended as "domain=" plus the domain, so after reversal it sits
        // last.
        Token domain = new Token("domain", "domain=" + dn.getDomain());
        dn.addToken(0, domain);
    }

    public String buildHashKey(Dn dn, Token t) {
        // Gives the same result as Dn.getHashKey.
        int pos = dn.getHashDn().indexOf(t.getHashToken());
        return dn.getHashDn().substring(pos, dn.getHashDn().length());
    }
    
}
