// Stand-in for the portal's monitoring web-service interface InstanceControl (implemented by ws.monitor.process.instanceControl; no caller invokes it through this interface, so it declares no methods).
package com.webmethods.bpo.common.service.mon;

public interface InstanceControl {
}
