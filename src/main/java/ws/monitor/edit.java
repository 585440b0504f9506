/*
 * Fetches a stored pipeline for a step, its global data, a service or a document, strips the
 * ProcessData and __stack entries, and returns it for viewing or editing. The public services read
 * "pipelineType" and "ID", plus the step keys for step types, through the IData overload. That
 * overload delegates to the typed overload, which does the lookup. getPipelineForEdit flattens the
 * result into a String array, getPipelineAsString puts the flat list's toString on the pipeline,
 * and getPipeline returns the IData itself.
 */
package ws.monitor;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.app.Document;
import com.wm.monitor.app.InstanceSteps;
import com.wm.monitor.app.Service;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.MonitorUtil;

import java.util.List;

/**
 * Returns pipelines for viewing and editing.
 */
public final class edit
{
	static final edit _instance = new edit();
	private static final String CLASS = "ws.monitor.edit";

	static edit _newInstance()
	{
		return new edit();
	}

	static edit _cast( Object o )
	{
		return (edit)o;
	}

	/**
	* Returns the pipeline for editing,
	* pipeline is returned as a flat String array in 'editPipe'
	*/
	public static final void getPipelineForEdit( IData pipeline )
		throws ServiceException
	{
		try
		{

			IData pipe = getPipelineAsIData( pipeline );
			// Each element of the flat list is cast to String when it is copied into the array.
			List lPipe = MonitorUtil.convertIDataToFlatList( "", pipe );

			String[] sPipe = new String[lPipe.size()];
			for( int i=0; i < sPipe.length; i++ )
				sPipe[i] = (String)lPipe.get(i);

			ValuesEmulator.put( pipeline, "editPipe", sPipe );
		}
		catch ( Exception e )
		{
            Debug.logError( 252, 119, e.toString() );
			MonitorUtil.rethrow( e, "ws.monitor.edit", "getPipelineForViewing" );
		}
	}


	/** Returns the appropriate pipeline as an IData; stripped of extra data */
	private static IData getPipelineAsIData( IData pipeline ) throws ServiceException
	{
		IData pipe = null;
		try
		{
			String ptype = MonitorUtil.getRequiredParam( pipeline, "pipelineType" );
			String id = MonitorUtil.getRequiredParam( pipeline, "ID" );
			// Iterations default to 1 and stepID to null; they are read, and required, only for
			// the step and globalData types.
			int iiter = 1;
			String stepId = null;
			int siter = 1;
			if( ptype.equalsIgnoreCase( "step" ) || ptype.equalsIgnoreCase( "globalData" ) )
			{
				stepId = MonitorUtil.getRequiredParam( pipeline, "stepID" );
				iiter = MonitorUtil.getRequiredInt( pipeline, "instanceIteration" );
				siter = MonitorUtil.getRequiredInt( pipeline, "stepIteration" );
			}
			pipe = getPipelineAsIData( ptype, id, iiter, stepId, siter );

		}
		catch ( Exception e )
		{
            Debug.logError( 252, 119, e.toString() );
			MonitorUtil.rethrow( e, "ws.monitor.edit", "getPipelineAsIData" );
		}
		return pipe;
	}

	/** Returns an IData that represents the appropriate pipeline; stripped of extra data */
	private static final IData getPipelineAsIData( String pipelineType, String ID, 
			int instanceIteration, String stepID, int stepIteration ) 
		throws ServiceException
	{
		IData pipe = null;
		IDataCursor cursor = null;
		try
		{
			// Types match case-insensitively; an unknown type leaves pipe null, and that null is
			// returned without an error.
			if( pipelineType.equalsIgnoreCase( "step" ) || pipelineType.equalsIgnoreCase( "globalData" ) )
			{
				// A step lookup returns a wrapper holding both the step pipeline and the global
				// data; the type chooses which child to keep.
				IData both = InstanceSteps.getPipeline( ID, instanceIteration, stepID, stepIteration );
				cursor = both.getCursor();
				if( pipelineType.equalsIgnoreCase( "globalData" ) )
					pipe = IDataUtil.getIData( cursor, "globalData" );
				else
					pipe = IDataUtil.getIData( cursor, "stepPipeline" );
				cursor.destroy();
			}
			else if( pipelineType.equalsIgnoreCase( "service" ) )
				pipe = Service.getPipeline( ID );
			else if( pipelineType.equalsIgnoreCase( "document" ) )
				pipe = Document.get( ID );

			Debug.logDebugPlus( 2, 0, 119, "pipe before remove " + pipe );
			if( pipe != null )
			{
				// Only the first entry named ProcessData and the first named __stack are deleted
				// from the fetched pipeline.
				cursor = pipe.getCursor();
				//remove ProcessData and __stack
				if( cursor.first( "ProcessData" ) )
					cursor.delete();
				if( cursor.first( "__stack" ) )
					cursor.delete();
				cursor.destroy();
			}
		}
		catch ( Exception e )
		{
			if( cursor != null ) cursor.destroy();
            Debug.logError( 252, 119, e.toString() );
			MonitorUtil.rethrow( e, "ws.monitor.edit", "getPipelineAsIData" );
		}
		Debug.logDebugPlus( 2, 0, 119, "pipelineAsIData" + pipe );
		return pipe;
	}


	/** Returns for viewing */
	public static final void getPipeline( IData pipeline )
		throws ServiceException
	{
		//put stuff on pipeline
		IDataCursor cPipe = null;
		try
		{
			IData pipe = getPipelineAsIData( pipeline );
			// pipe can be null here, so it is printed without calling toString on it.
			System.out.println(pipe);
			// The cursor is opened only after the fetch, so a fetch failure leaves cPipe null and
			// the finally block has nothing to destroy.
			cPipe = pipeline.getCursor();
			IDataUtil.put( cPipe, "pipeline", pipe );
			cPipe.destroy();

		}
		finally
		{
			if( cPipe != null ) cPipe.destroy();
		}

	}

	/** Returns for viewing */
	public static final void getPipelineAsString( IData pipeline )
		throws ServiceException
	{
		//put stuff on pipeline
		IDataCursor cPipe = null;
		try
		{
			IData pipe = getPipelineAsIData( pipeline );
			String xmlout = null;
			// The output is the flat list's toString form, not an array; the pipe is passed to the
			// converter even when it is null.
			xmlout = MonitorUtil.convertIDataToFlatList("", pipe).toString();
			System.out.println(xmlout);
			cPipe = pipeline.getCursor();
			IDataUtil.put( cPipe, "pipeline", xmlout );
			cPipe.destroy();

		}
		finally
		{
			if( cPipe != null ) cPipe.destroy();
		}

	}



}
