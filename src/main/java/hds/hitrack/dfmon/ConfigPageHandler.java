package hds.hitrack.dfmon;

import java.util.Enumeration;

/**
 * subclass to process configuration data submission postings and handle return of data.
*/
final class ConfigPageHandler extends HtmlPageWriter
{
	/**
	 * None of the methods here checks text against this limit.
	 */
	private static final int MAX_TEXT_LENGTH = 4000;
	/** flag to indicate the first run of the configuration page. */
	private boolean firstRun;
	/** flag to indicate that some category of data has been changed with the latest settings */
	private boolean changed;
	/** flag to indicate that a response form has already been sent */
	private boolean redirected;
	/** some values needed for handling actions on an agent basis */
	private int agentIndex, agentPosition;
	/** a call-home agent */
	private CallHomeAgent agent;
	/** request parameter name of the configuration item being checked */
	private String itemKey;
	/** value of a request parameter */
	private String paramValue;
	/** current text of the configuration item, for comparison */
	private String currentValue;
	/** 'file_' request parameter for the configuration item */
	private String fileValue;
	private String auxValue;
	/** the selected agent detail */
	private String agentSelection;
	/** the submit action */
	private String submitAction;
	/** type of agent to be created */
	private String newAgentType;
	/** enumeration used to access all configuration items under control of this object */
	private Enumeration enumerator;
	/** the configuration item being checked */
	private ReportField item;
	/** a simple internal counter */
	private int counter = 0;
	/**
	 * create the ConfigPageHandler for the specified request.
	 *@param service the invoking HTTPService
	 */
	ConfigPageHandler(HTTPService service)
	{
		super(service);
		firstRun = true;
		changed = false;
		redirected = false;
		counter = 0;
	}

	/**
	 * applies the received base-config data to appropriate system values.
	 * @return always <CODE>TRUE</CODE>
	 */
	boolean applyBaseConfig()
	{
		//	cycle through all _known_ arguments
		enumerator = Config.itemEnumeration();
		while (Config.hasMore(enumerator))
		{
			//	identify the next known configuration item
			item = Config.nextItem(enumerator);

			//	skip items flagged 0x100
			if ((item.getFlags() & 0x100) != 0)
			{
				continue;
			}

			//	obtain item name to check for update
			itemKey = new String("cfg_" + item.getName());

			//	retrieve the returned value corresponding to this item
			paramValue = getParam(itemKey);
			// Items absent from the request stay unchanged, so a page may post only part of the
			// configuration.
			if (paramValue == null)
			{
				continue;
			}

			if (Config.hasFlag(4))
			{
				LogWriter.addEntry(4401, "Checking Config Item " + itemKey + ": " + paramValue);
			}

			//	prepare to check formatted item contents versus 'raw' contents
			fileValue = getParam("file_" + itemKey.substring("cfg_".length()));

			// When a file_ parameter is present the raw stored value is compared and set;
			// otherwise the displayed text is.
			if (fileValue == null)
			{
				currentValue = item.getDisplayText();
			}
			else
			{
				currentValue = item.getValueOrEmpty();
			}

			//	apply these tests for a change in the value
			if (currentValue.equals(paramValue) || (paramValue.length() < 1 && currentValue.equals(item.getDefaultString())))
			{
				continue;
			}

			// see if we've been told to set the thing to a DEFAULT value

			if (paramValue.trim().equals(""))
			{
				item.setDefault();
			}
			//	values that come with a file parameter are set as file data
			else if (fileValue != null)
			{
				item.setValueFromText(paramValue);
			}
			else
			{
				item.setFromText(paramValue);
			}

			//note that some change occurred
			changed = true;
		}

        return (true);
	}

	/** routine to perform the downlevel code needed for handling the data submit on the
	 * Data Agents HTML page.
     */
	private void handleConfigData()
	{
		//- - - - - - -- -  - - - - - -- -  - - - -- - -
		//---	select the agent for the data display
		//- - - - - - -- -  - - - - - -- -  - - - -- - -
		agentSelection = getParam("CHA-SELECT");
		paramValue = getParam("CHAINDEX");
		//	now that we know the 'key' detail, find the corresponding Agent
		agentIndex = CallHomeAgent.getDetailIndex(agentSelection);
		agent = CallHomeAgent.getAgent(agentIndex);
		//	Check the config data for the one agent we will be working with
		if (agent != null)
		{
			// checkConfig decides whether the config file is rewritten. When its answer is not
			// defaulted, its own response form is sent and the page form further down is skipped.
			SettingValue result = agent.checkConfig(httpService);
			changed = result.flag;
			if (result.defaulted == false)
			{
				httpService.responseForm(result.text);
				redirected = true;
			}
		}

		try
		{
			agentPosition = Integer.parseInt(paramValue);
		}
		catch (NumberFormatException exception)
		{
			// default with FIRST ELEMENT
			agentPosition = 1;
		}

		//- - - - - - -- -  - - - - - -- -  - - - -- - -
		//---	general data-related parameters
		//- - - - - - -- -  - - - - - -- -  - - - -- - -
		submitAction = String.valueOf(getParam("submit"));
		newAgentType = String.valueOf(getParam("chaNewType"));

		// base-agent selection on the NEW TYPE, if any
		if (submitAction.equalsIgnoreCase("create"))
		{
			// add the agent type that was indicated
			changed = true;

			if (newAgentType.equalsIgnoreCase("ftp"))
			{
			  CallHomeAgent.addAgent( new FtpAgent());
			}
            else if (newAgentType.equalsIgnoreCase("smtp"))
			{
				CallHomeAgent.addAgent(new SmtpTransport());
			}
            else if (newAgentType.equalsIgnoreCase("dialup"))
			{
				CallHomeAgent.addAgent(new DialHome());
			}	
            else if (newAgentType.equalsIgnoreCase("http"))
			{
				CallHomeAgent.addAgent(new HttpsAgent());
			}

			// Selects the agent just added, at the end of the list, assuming getAgent counts
			// positions from 1. The size also grows when the type is unknown and nothing was
			// added.
			agentPosition = CallHomeAgent.agents.size();
		}

		//	move the requested agent to the front of the list
		paramValue = getParam( "chareorder");

		if (paramValue != null)
		{
			LogWriter.addEntry(4102, "Performing Re-Order for index " + paramValue);
			try
			{
				agent = CallHomeAgent.getAgent(Integer.parseInt(paramValue));
			}
			catch (NumberFormatException exception)
			{
				agent = null;
			}

			if (agent != null)
			{
				CallHomeAgent.agents.removeElement(agent);

				CallHomeAgent.agents.insertElementAt(agent, 0);
			}
		}

		//	set the current index-number
		agent = CallHomeAgent.getAgent(agentPosition);
		if (agent != null)
		{
			httpService.setResponseText(1, String.valueOf(agentPosition) + ' ' + NetUtil.removeSpaces(agent.getDestination()));
		}
	}

	/**
     * describes this handler.
	 * @return a short text describing this handler
     */
	protected String describe()
	{
		return ("Configuration");
	}

	/**
	 * applies the submitted configuration page and sends back the response form.
	 */
	void renderBody()
	{
		String checkValue = getParam( "cfg_CheckValue");

		String pageName = getParam("pageName");
		// User permission is checked before the check ID, so a caller without permission gets no
		// response form from this method.
		if (!checkUser(256))
		{
			return;
		}

		// The submission is rejected unless its check value matches; an unchanged submission calls
		// restoreCheckId below.
		if (!Config.checkId(checkValue))
		{
			httpService.responseForm("configCheck");

			return;
		}

		if ("baseCfg".equals(pageName))
		{
			applyBaseConfig();
		}
		else if ("configDta".equals(pageName))
		{
			handleConfigData();
		}
		else if ("localTcp".equals(pageName))
		{
			applyBaseConfig();
		}
		else
		{
			LogWriter.addEntry(4604, "BAD PAGENAME! = " + pageName);

			pageName = "formError";
		}

		//	if we changed that old values are going to be replaced
		if (changed)
		{
			// The file is rewritten only when some item actually changed.
			Config.rewriteConfigFile();
		}
        else
		{
			Config.restoreCheckId();
		}

		//- - - - - - -- -  - - - - - -- -  - - - -- - -
		//----	handle the response after validation
		//- - - - - - -- -  - - - - - -- -  - - - -- - -
		if (pageName.equals("configPasswords"))
		{
			if (changed)
			{
				httpService.responseForm("passwordChangeOK");
			}

			return;
		}

		if (redirected == false)
		{
			httpService.responseForm(pageName);
		}
	}
}
