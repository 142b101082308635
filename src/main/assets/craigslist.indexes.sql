-- Indexes for the provider's queries. Run after craigslist.sql, on create and on every upgrade.
CREATE INDEX IF NOT EXISTS locations_parent ON locations (_parentid);
CREATE INDEX IF NOT EXISTS locations_url_area ON locations (url, area);
CREATE INDEX IF NOT EXISTS found_search ON found (_searchId);
CREATE INDEX IF NOT EXISTS found_url ON found (url);
CREATE INDEX IF NOT EXISTS searches_recurring ON searches (recurring);
