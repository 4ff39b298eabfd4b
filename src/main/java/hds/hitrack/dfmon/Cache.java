/*
 * Wraps a DataStoreEntry in a singly linked node that records the entry's key in flags, an
 * optional cached value, and a link to the next node. Construction and replace both bind the entry
 * back to this node through setCache. They also cache the length of key-5 entries, which are cast
 * to ByteRecord, as an Integer. Bit 0x4000 of flags marks the node deleted, and the low 14 bits
 * give the type. clear drops all references so the node no longer reaches its entry or neighbour.
 */
package hds.hitrack.dfmon;

final class Cache 
	{
	private int flags ;
	private Object value;
	private DataStoreEntry dse ;
	private Cache next ;
// ======================================================================
	Cache (DataStoreEntry dse)    
		{
		this.dse = dse ;
		// flags starts as the raw key, so the check for 5 below compares the whole key before any
		// deleted bit can be ORed in.
		flags = dse.getKey () ;
		dse.setCache ( this ) ;
		value = null ;
		// Type 5 entries cache their length
		if ( flags == 5 ) value = new Integer(((ByteRecord)dse).getLength());
		} ;
// ======================================================================
	void clear ()
		{
		value = null ;
		dse = null ;
		next = null ;
		} ;
// ----------------------------------------------------------------------
	int getType () { return (flags & 0x3fff) ;  } 
	Object getMyVar () { return value; } 
	DataStoreEntry getDse ()	{ return dse ; }
	Cache getNext ()	{ return next ; }
// ----------------------------------------------------------------------
	int getVarInt ()
		{
		// A stored value of -1 or -2 cannot be told apart from the empty and non-Integer cases
		// these returns signal.
		if ( value == null ) return -1 ;
		if ( ! value.getClass ().getName ().endsWith ("Integer") ) return -2 ;	// Oops - not integer
		return ((Integer)value).intValue () ;
		}
// ----------------------------------------------------------------------
	boolean isDeleted ()	{ return (flags & 0x4000) != 0 ; }
// ======================================================================
	void setDeleted ()	{ flags |= 0x4000 ; }
	void setDSE (DataStoreEntry dse)	{ this.dse = dse ; } 
	void replace(DataStoreEntry dse)
		{
		this.dse = dse ;
		flags = dse.getKey () ;
		dse.setCache (this) ;
		value = null ;
		// Type 5 entries cache their length
		if ( flags == 5 ) value = new Integer(((ByteRecord)dse).getLength());
		};
	void setNext (Cache next)	{ this.next = next ; }
	/**
	 * Clears only the deleted bit and keeps the type bits, then passes the undelete on to the
	 * bound entry, so dse must not have been cleared.
	 */
	void unDelete ()	{ 
		flags &= ~ 0x4000 ; 
		dse.undelete();
		}
// ======================================================================
}
