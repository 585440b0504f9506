// Stand-in for the runtime repository's model definition step kind BoundaryTimerEvent.
package com.wm.app.dbo.model.definition;

public class BoundaryTimerEvent extends RunnableStep {
}
