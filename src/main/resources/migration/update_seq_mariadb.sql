-- Resyncs the native sequences with their tables: sequence T_SEQ belongs to table T and its
-- primary-key column, and restarts at the highest id plus its increment. ALTER SEQUENCE takes
-- literals only, hence the dynamic SQL in one compound statement.
DELIMITER //
BEGIN NOT ATOMIC
	DECLARE done INT DEFAULT 0;
	DECLARE seq, tbl, col VARCHAR(64);
	DECLARE cur CURSOR FOR
		SELECT s.TABLE_NAME, t.TABLE_NAME, k.COLUMN_NAME
		FROM information_schema.TABLES s
		JOIN information_schema.TABLES t ON t.TABLE_SCHEMA = s.TABLE_SCHEMA AND CONCAT(t.TABLE_NAME, '_SEQ') = s.TABLE_NAME
		JOIN information_schema.KEY_COLUMN_USAGE k ON k.TABLE_SCHEMA = t.TABLE_SCHEMA AND k.TABLE_NAME = t.TABLE_NAME
			AND k.CONSTRAINT_NAME = 'PRIMARY'
		WHERE s.TABLE_SCHEMA = DATABASE() AND s.TABLE_TYPE = 'SEQUENCE';
	DECLARE CONTINUE HANDLER FOR NOT FOUND SET done = 1;
	OPEN cur;
	seqs: LOOP
		FETCH cur INTO seq, tbl, col;
		IF done THEN
			LEAVE seqs;
		END IF;
		EXECUTE IMMEDIATE CONCAT('SELECT COALESCE(MAX(`', col, '`), 0) + increment INTO @next FROM `', tbl, '`, `', seq, '`');
		EXECUTE IMMEDIATE CONCAT('ALTER SEQUENCE `', seq, '` RESTART WITH ', @next);
	END LOOP;
	CLOSE cur;
END //
DELIMITER ;
