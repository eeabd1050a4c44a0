-- Resyncs the sequences with their tables: sequence T_SEQ belongs to table T and its primary-key
-- column, and restarts at the highest id plus its increment.
DECLARE
	next_id NUMBER;
BEGIN
	FOR r IN (SELECT s.SEQUENCE_NAME, s.INCREMENT_BY, t.TABLE_NAME, c.COLUMN_NAME
			FROM USER_SEQUENCES s
			JOIN USER_TABLES t ON t.TABLE_NAME || '_SEQ' = s.SEQUENCE_NAME
			JOIN USER_CONSTRAINTS k ON k.TABLE_NAME = t.TABLE_NAME AND k.CONSTRAINT_TYPE = 'P'
			JOIN USER_CONS_COLUMNS c ON c.CONSTRAINT_NAME = k.CONSTRAINT_NAME) LOOP
		EXECUTE IMMEDIATE 'SELECT COALESCE(MAX("' || r.COLUMN_NAME || '"), 0) + ' || r.INCREMENT_BY
			|| ' FROM "' || r.TABLE_NAME || '"' INTO next_id;
		EXECUTE IMMEDIATE 'ALTER SEQUENCE "' || r.SEQUENCE_NAME || '" RESTART START WITH ' || next_id;
	END LOOP;
END;
/
