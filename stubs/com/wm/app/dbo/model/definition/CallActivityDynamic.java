// Stand-in for the runtime repository's model definition step kind CallActivityDynamic.
package com.wm.app.dbo.model.definition;

public class CallActivityDynamic extends RunnableStep {
}
