/*
 * Describes one endpoint of a service: its name, route-type code, slot id and address. The fields
 * are numbered by TiFieldAnnotation for conversion from Notify header values.
 */
package com.brilerix.ticommon.tirouter;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiRouterInfo {
	@TiFieldAnnotation(id = 1)
	public String ServiceName;
	@TiFieldAnnotation(id = 2)
	public int RouteType;
	@TiFieldAnnotation(id = 3)
	public int Id;
	@TiFieldAnnotation(id = 4)
	public String IpAddress;
	
	public TiRouterInfo() {
	}
	
	public TiRouterInfo(String serviceName, int routerType, int id, String ipAddress) {
		ServiceName = serviceName;
		RouteType = routerType;
		Id = id;
		IpAddress = ipAddress;
	}
	
	public TiRouterInfo(byte serviceId, TiRouteType type, int id, String ipAddress) {
		ServiceName = TiRouteService.get(serviceId);
		// Codes match TiRouter's int constructor, 0 to 3. Local has no case, so RouteType keeps
		// its default of 0.
		switch(type)
		{
		case Default:
			RouteType = 0;
			break;
		case From:
			RouteType = 1;
			break;
		case To:
			RouteType = 2;
			break;
		case Random:
			RouteType = 3;
			break;
		}
		Id = id;
		IpAddress = ipAddress ;
	}
}
