// Stand-in for the portal's monitoring web-service interface IProcessModelService (implemented by ws.monitor.process.model; no caller invokes it through this interface, so it declares no methods).
package com.webmethods.bpo.common.service.mon;

public interface IProcessModelService {
}
