// Stand-in for the runtime repository's model definition step kind StartEvent.
package com.wm.app.dbo.model.definition;

public class StartEvent extends RunnableStep {
}
