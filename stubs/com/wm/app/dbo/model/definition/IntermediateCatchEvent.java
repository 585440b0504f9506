// Stand-in for the runtime repository's model definition step kind IntermediateCatchEvent.
package com.wm.app.dbo.model.definition;

public class IntermediateCatchEvent extends RunnableStep {
}
