// Stand-in for the runtime repository's model definition step kind ManualTask.
package com.wm.app.dbo.model.definition;

public class ManualTask extends RunnableStep {
}
