<?xml version="1.0" ?>
<!-- Stand-in: hardware status of a HiC2NAS controller (served by the test's HttpsServer) -->
<Report>
<Unit><SerialNumber>C2N00012345</SerialNumber><ClusterNodeId>node0</ClusterNodeId><NasOsVersion>03-01-00</NasOsVersion><BootDate>2026/12/01 08:00:00</BootDate></Unit>
<Config>
<Fan><Index>1</Index><Slot>0</Slot><Type>FAN</Type><Status>OK</Status></Fan>
<PowerSupply><Index>2</Index><Slot>1</Slot><Type>PSU</Type><Status>FAILED</Status></PowerSupply>
</Config>
</Report>
