package sample;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

/**
 * A custom service of a process rule (test tree): a rule action that names it in its
 * customSvcInputs changes the instances it returns.
 */
public class rules
{
	/** Returns the instance ids of the input "instanceIDs" as "instances" (records with "instanceID"). */
	public static final void instancesToChange( IData pipeline )
	{
		String[] ids = ValuesEmulator.getStringArray( pipeline, "instanceIDs" );
		// A missing input gives an empty array, so "instances" is always put.
		IData[] instances = new IData[ids == null ? 0 : ids.length];
		for ( int i = 0; i < instances.length; i++ )
			instances[i] = IDataFactory.create( new Object[][] { { "instanceID", ids[i] } } );
		ValuesEmulator.put( pipeline, "instances", instances );
	}
}
