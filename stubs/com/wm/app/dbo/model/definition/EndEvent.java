// Stand-in for the runtime repository's model definition step kind EndEvent.
package com.wm.app.dbo.model.definition;

public class EndEvent extends RunnableStep {
}
