// Stand-in for the runtime repository's model definition step kind Subprocess.
package com.wm.app.dbo.model.definition;

public class Subprocess extends RunnableStep {
}
