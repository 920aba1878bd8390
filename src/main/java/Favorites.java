/*
 * Keeps named Place records in an RMS record store, with a Hashtable from label to record id
 * filled by scanning the store when it opens. Saves add or overwrite by label, while load and
 * remove go through that id. usedBytes follows store.getSize after each change, so new records can
 * be held to maxBytes. Labels starting with "..." stay stored and indexed but are hidden from
 * getKeys and getCount.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class Favorites
{
	private RecordStore store;
	private Hashtable index;
	/**
	 * Size of the whole store, not just the record payloads, so the byte limit counts store
	 * overhead too.
	 */
	private int usedBytes;
	private int maxBytes = 1000;
	private int maxRecords = 20;

	Favorites()
	{
		this("MyPlaces");
	}

	Favorites(String name)
	{
		try
		{
			// Opens or creates the store. A record that fails to decode is left out of the index,
			// and the scan goes on with the next.
			index = new Hashtable();
			store = RecordStore.openRecordStore(name, true);
			usedBytes = store.getSize();
			for (RecordEnumeration en = store.enumerateRecords(null,null,false); en.hasNextElement();)
			{
				int id = en.nextRecordId();
				byte[] bytes = store.getRecord(id);
				try
				{
					Place place = (Place) Place.fromBytes(bytes);
					index.put(place.getLabel(),new Integer(id));
				}
				catch(Exception e)
				{
					continue;
				}
			}
		}
		catch(RecordStoreException e)
		{
			e.printStackTrace();
		}
	}

	public int setMaxRecords(int max)
	{
		maxRecords = max;
		// The returned count includes hidden "..." entries.
		return index.size();
	}

	public int setMaxBytes(int max)
	{
		maxBytes = max;
		return usedBytes;
	}

	public void close() throws RecordStoreNotOpenException, RecordStoreException
	{
		// An empty store is deleted instead of being left on the device.
		if (store.getNumRecords() == 0)
		{
			String name = store.getName();
			store.closeRecordStore();
			RecordStore.deleteRecordStore(name);
			usedBytes = 0;
		}
		else
		{
			usedBytes = store.getSize();
			store.closeRecordStore();
		}
	}

	public synchronized String[] getKeys()
	{
		Vector sorted = new Vector(index.size());
		for (Enumeration enm = index.keys(); enm.hasMoreElements();)
		{
			String key = (String) enm.nextElement();
			if (key.startsWith("...")) continue;
			int j = 0;
			while (j < sorted.size() && key.toLowerCase().compareTo(((String) sorted.elementAt(j)).toLowerCase()) > 0) j++;
			sorted.insertElementAt(key,j);
		}
		String[] keys = new String[sorted.size()];
		sorted.copyInto(keys);
		return keys;
	}

	public int getCount()
	{
		int count = 0;
		for (Enumeration enm = index.keys(); enm.hasMoreElements();)
		{
			String key = (String) enm.nextElement();
			if (key.startsWith("...")) continue;
			count++;
		}
		return count;
	}

	public boolean save(Place place) throws RecordStoreException
	{
		return saveRecord(place.getDisplayName(),place,true);
	}

	public boolean saveRecord(String key, Place place, boolean limit) throws RecordStoreException
	{
		// The label is set on the place even when the save is then refused.
		place.setLabel(key);
		byte[] bytes =  place.toBytes();
		Integer v = (Integer) index.get(key);
		if (v == null)
		{
			// Limits apply only to new keys, and the byte check runs even when limit is false;
			// with usedBytes 950 and maxBytes 1000, a 60-byte record is refused.
			if (limit && store.getNumRecords() >= maxRecords) return false;
			if (usedBytes + bytes.length > maxBytes) return false;
			int id = store.addRecord(bytes,0,bytes.length);
			index.put(key,new Integer(id));
		}
		else
		{
			int id = v.intValue();
			store.setRecord(id,bytes,0,bytes.length);
		}
		usedBytes = store.getSize();
		return true;
	}

	public Place load(String key) throws RecordStoreException
	{
		Integer v = (Integer) index.get(key);
		if (v == null) throw new InvalidRecordIDException(key);
		int id = v.intValue();
		byte[] bytes = store.getRecord(id);
		try
		{
			return (Place) Place.fromBytes(bytes);
		}
		catch(Exception e)
		{
		}
		// A record that no longer decodes is reported as a plain RecordStoreException.
		throw new RecordStoreException();
	}

	public void remove(String key) throws RecordStoreException
	{
		Integer v = (Integer) index.get(key);
		if (v == null) throw new InvalidRecordIDException(key);
		// The key leaves the index before the delete, so it stays gone even if the delete throws.
		index.remove(key);
		int id = v.intValue();
		try
		{
			store.deleteRecord(id);
			usedBytes = store.getSize();
		}
		catch(Exception e)
		{
			throw new RecordStoreException();
		}
	}
}
