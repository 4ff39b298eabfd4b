/*
 * Walks a TreeNode structure from its root, setting parent links, and chains the leaf nodes it
 * reaches into a list through setNext, in visit order. getFirst returns the head, or null if no
 * leaf was reached.
 */
package hds.hitrack.dfmon;

import java.util.Iterator;
import java.util.List;

class
NodeFlattener
{
	private TreeNode cursor;
	private TreeNode first = null;
	private TreeNode last = null;

	NodeFlattener(TreeNode root)
	{
		cursor = root;

		visit(null);
	}

	private void
	flattenChildren(List children, TreeNode parent)
	{
		for(Iterator i = children.iterator(); i.hasNext();)
		{
			cursor = (TreeNode) i.next();
			cursor.setParent(parent);
			visit(parent);
		}
	}

	private void
	visit(TreeNode parent)
	{
		// A node with a next link is passed over in favour of that next node, which is given it as
		// parent.
		if(cursor.hasNext())
		{
			TreeNode parent_ = cursor;
			cursor = cursor.getNext();
			cursor.setParent(parent_);
			visit(parent_);
		}
		else
		if(cursor.hasChildren())
			flattenChildren(cursor.getChildren(), cursor);
		else
		// only leaf nodes are linked into the flat list
		if(cursor.isLeaf())
		{
			if(last == null)
				first = cursor;
			else
				last.setNext(cursor);
			last = cursor;
		}
	}

	public TreeNode
	getFirst()
	{
		return first;
	}

}
