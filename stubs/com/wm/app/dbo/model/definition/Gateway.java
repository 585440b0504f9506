// Stand-in for the runtime repository's model definition step kind Gateway.
package com.wm.app.dbo.model.definition;

public class Gateway extends RunnableStep {
}
