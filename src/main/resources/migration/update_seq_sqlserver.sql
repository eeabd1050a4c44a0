-- Resyncs the sequences with their tables: sequence T_SEQ belongs to table T and its primary-key
-- column, and restarts at the highest id plus its increment.
DECLARE @seq sysname, @tbl sysname, @col sysname, @inc bigint, @next bigint, @sql nvarchar(max);
DECLARE seqs CURSOR LOCAL FOR
	SELECT s.name, t.name, c.name, CAST(s.increment AS bigint)
	FROM sys.sequences s
	JOIN sys.tables t ON t.schema_id = s.schema_id AND t.name + '_SEQ' = s.name
	JOIN sys.indexes i ON i.object_id = t.object_id AND i.is_primary_key = 1
	JOIN sys.index_columns ic ON ic.object_id = i.object_id AND ic.index_id = i.index_id
	JOIN sys.columns c ON c.object_id = t.object_id AND c.column_id = ic.column_id;
OPEN seqs;
FETCH NEXT FROM seqs INTO @seq, @tbl, @col, @inc;
WHILE @@FETCH_STATUS = 0
BEGIN
	SET @sql = N'SELECT @next = COALESCE(MAX(' + QUOTENAME(@col) + N'), 0) + @inc FROM ' + QUOTENAME(@tbl);
	EXEC sp_executesql @sql, N'@inc bigint, @next bigint OUTPUT', @inc = @inc, @next = @next OUTPUT;
	SET @sql = N'ALTER SEQUENCE ' + QUOTENAME(@seq) + N' RESTART WITH ' + CAST(@next AS nvarchar(20));
	EXEC sp_executesql @sql;
	FETCH NEXT FROM seqs INTO @seq, @tbl, @col, @inc;
END
CLOSE seqs;
DEALLOCATE seqs;
GO
