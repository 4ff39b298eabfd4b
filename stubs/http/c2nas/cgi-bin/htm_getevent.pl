<?xml version="1.0" ?>
<!-- Stand-in: event list of a HiC2NAS controller (served by the test's HttpsServer) -->
<Report>
<Event><Date>2026/12/12 09:00:00</Date><ReportOn>yes</ReportOn><ClusterNodeId>node0</ClusterNodeId><Severity>error</Severity><Source>kernel</Source><Desc>Power supply 2 failed</Desc><Serial>C2N00012345</Serial><MonitorDate>2026/12/12 09:00:05</MonitorDate><NewReport>yes</NewReport></Event>
</Report>
