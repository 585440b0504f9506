// Stand-in for the portal's monitoring web-service interface Report (implemented by ws.monitor.report; no caller invokes it through this interface, so it declares no methods).
package com.webmethods.bpo.common.service.mon;

public interface Report {
}
