// Stand-in for the portal's monitoring web-service interface Service (implemented by ws.monitor.service; no caller invokes it through this interface, so it declares no methods).
package com.webmethods.bpo.common.service.mon;

public interface Service {
}
