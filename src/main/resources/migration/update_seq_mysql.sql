-- Resyncs the *_SEQ tables that emulate sequences (one row, column next_val) with their tables:
-- T_SEQ belongs to table T and its primary-key column. The tables carry no increment, so the
-- default allocation size (50) is assumed: next_val restarts at the highest id plus 50.
DROP PROCEDURE IF EXISTS OKM_UPDATE_SEQ;
DELIMITER //
CREATE PROCEDURE OKM_UPDATE_SEQ()
BEGIN
	DECLARE done INT DEFAULT 0;
	DECLARE seq, tbl, col VARCHAR(64);
	DECLARE cur CURSOR FOR
		SELECT s.TABLE_NAME, t.TABLE_NAME, k.COLUMN_NAME
		FROM information_schema.TABLES s
		JOIN information_schema.TABLES t ON t.TABLE_SCHEMA = s.TABLE_SCHEMA AND CONCAT(t.TABLE_NAME, '_SEQ') = s.TABLE_NAME
		JOIN information_schema.KEY_COLUMN_USAGE k ON k.TABLE_SCHEMA = t.TABLE_SCHEMA AND k.TABLE_NAME = t.TABLE_NAME
			AND k.CONSTRAINT_NAME = 'PRIMARY'
		WHERE s.TABLE_SCHEMA = DATABASE() AND s.TABLE_TYPE = 'BASE TABLE';
	DECLARE CONTINUE HANDLER FOR NOT FOUND SET done = 1;
	OPEN cur;
	seqs: LOOP
		FETCH cur INTO seq, tbl, col;
		IF done THEN
			LEAVE seqs;
		END IF;
		SET @sql = CONCAT('UPDATE `', seq, '` SET next_val = (SELECT COALESCE(MAX(`', col, '`), 0) + 50 FROM `', tbl, '`)');
		PREPARE stmt FROM @sql;
		EXECUTE stmt;
		DEALLOCATE PREPARE stmt;
	END LOOP;
	CLOSE cur;
END //
DELIMITER ;
CALL OKM_UPDATE_SEQ();
DROP PROCEDURE OKM_UPDATE_SEQ;
