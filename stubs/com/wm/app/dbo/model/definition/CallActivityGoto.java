// Stand-in for the runtime repository's model definition step kind CallActivityGoto.
package com.wm.app.dbo.model.definition;

public class CallActivityGoto extends RunnableStep {
}
