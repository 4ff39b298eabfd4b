<!-- Stand-in: answer of a HiC2NAS controller to a log request -->
OK
