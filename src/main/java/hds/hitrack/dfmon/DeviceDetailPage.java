/*
 * Renders the modify page of one device, which the constructor looks up in DataStore by the
 * numeric "ref" request parameter; if no record is found, renderBody emits an error body instead.
 */
package hds.hitrack.dfmon;

/**
 * The detail page for the device selected by the "ref" parameter.
 */
final class DeviceDetailPage extends HtmlPageWriter
{
private static final int DEFAULT_TIMEOUT = 90000;

private Device device;

DeviceDetailPage( HTTPService svc )
{
	super( svc );
	device = (Device)DataStore.getSpecific( Long.parseLong( getParam( "ref" ) ) );
}

void renderBody()
{
	if( device == null )
	{
		printHeader( "Device Select Error" );
		emit( "<p> <strong>LOGIC ERROR!</strong>\n" );
		emit( "<br>Supplied reference was invalid.</p>\n" );
		return;
	}
	httpService.responseCode( 200 );
	emit( "\r\n" );
	emit( device.buildModifyPage( null ) );
}
}
