package com.wm.monitor.util;

import com.wm.monitor.common.util.MonMessages;

/**
 * Class: PMMessages.java
 * Package: com.wm.monitor.util.PMMessages
 * PMMessages
*/

public class PMMessages extends MonMessages {
	
}
