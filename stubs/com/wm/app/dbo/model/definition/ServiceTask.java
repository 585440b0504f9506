// Stand-in for the runtime repository's model definition step kind ServiceTask.
package com.wm.app.dbo.model.definition;

public class ServiceTask extends RunnableStep {
}
