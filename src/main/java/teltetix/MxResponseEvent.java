package teltetix;

import java.util.EventObject;

/**
  Fired for each response of an issued query.
<i>mailServer</i> will contain the DNS name of the mail exchange server.
<i>precedence</i> will contain the relative precedence of the mail server. <i>authoritative</i>
indicates whether the response came from the authoritative server for the specified domain. <i>requestId</i>
will contain the request id of the issued query.

<p><b>domain</b></p>
<table><tr><td width="12.5%"></td><td width="80%">
This parameter will contain the domain name of the mail exchange server.
</td></tr></table>

<p><b>mailServer</b></p>
<table><tr><td width="12.5%"></td><td width="80%">
The DNS name of a mail server for the domain.
</td></tr></table>

<p><b>precedence</b></p>
<table><tr><td width="12.5%"></td><td width="80%">
The precedence of the MX record indicates the relative weight of a mail server.
</td></tr></table>

<p><b>timeToLive</b></p>
<table><tr><td width="12.5%"></td><td width="80%">
The Time to Live record indicates how many seconds the response may be cached.
</td></tr></table>

<p><b>statusCode</b></p>
<table><tr><td width="12.5%"></td><td width="80%">
The numeric status code of the response from the server.
</td></tr></table>

<p><b>description</b></p>
<table><tr><td width="12.5%"></td><td width="80%">
The description of the numeric status code.
</td></tr></table>

<p><b>authoritative</b></p>
<table><tr><td width="12.5%"></td><td width="80%">
This property indicates whether the response came from the authoritative server for the specified
domain.
</td></tr></table>

**/
public class MxResponseEvent extends EventObject {

  /**
   * requestId links each response to the query that produced it. One query can fire several
   * events, one for each mail server.
   */
  public int requestId;
  public String domain;
  public String mailServer;
  /**
   * Relative weight of the server among the MX records for the domain.
   */
  public int precedence;
  /**
   * The number of seconds the response may be cached.
   */
  public int timeToLive;
  public int statusCode;
  public String description;
  /**
   * Starts false. It is true only if the firing code marks the answer as coming from the domain's
   * authoritative server.
   */
  public boolean authoritative;

  /**
   * Fields stay zero, false or null until filled in, so a zero precedence or TTL may only mean the
   * value was never set.
   */
  public MxResponseEvent(Object source) {
    super(source);
    requestId = 0;
    domain = null;
    mailServer = null;
    precedence = 0;
    timeToLive = 0;
    statusCode = 0;
    description = null;
    authoritative = false;
  }
}
