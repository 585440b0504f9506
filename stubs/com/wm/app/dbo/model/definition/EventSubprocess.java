// Stand-in for the runtime repository's model definition step kind EventSubprocess.
package com.wm.app.dbo.model.definition;

public class EventSubprocess extends RunnableStep {
}
