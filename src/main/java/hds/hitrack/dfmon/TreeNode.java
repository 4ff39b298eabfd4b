package hds.hitrack.dfmon;

import java.util.List;

/**
 * A node of a tree that NodeFlattener links into a flat list of its leaves.
 */
interface TreeNode
{
	boolean hasNext();

	TreeNode getNext();

	/**
	 * Sets the link that getNext and hasNext follow in the flat list.
	 */
	void setNext(TreeNode next);

	void setParent(TreeNode parent);

	boolean hasChildren();

	List getChildren();

	boolean isLeaf();
}
