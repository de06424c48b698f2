-- Stand-in for the shipped UMS upgrade script, which is not to be had here: &1 is the UMS schema.
SET SCHEMA &1;
