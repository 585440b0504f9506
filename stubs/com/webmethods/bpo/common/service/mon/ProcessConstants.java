// Stand-in for the portal's monitoring process constants (an interface of constants).
package com.webmethods.bpo.common.service.mon;

public interface ProcessConstants {
}
