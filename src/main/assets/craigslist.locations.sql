-- Craigslist sites and their sub-areas. Rows with _parentid 0 are top-level groups (url ''); url is the site's host name, area the sub-area code ('' for the whole site). Reloaded on every upgrade.
DELETE FROM locations;
INSERT INTO locations (_id, _parentid, name, url, lat, long, area) VALUES (1, 0, 'US West', '', 0, 0, '');
INSERT INTO locations (_id, _parentid, name, url, lat, long, area) VALUES (2, 0, 'US East', '', 0, 0, '');
INSERT INTO locations (_id, _parentid, name, url, lat, long, area) VALUES (10, 1, 'SF Bay Area', 'sfbay.craigslist.org', 37.77, -122.42, '');
INSERT INTO locations (_id, _parentid, name, url, lat, long, area) VALUES (11, 10, 'san francisco', 'sfbay.craigslist.org', 37.7749, -122.4194, 'sfc');
INSERT INTO locations (_id, _parentid, name, url, lat, long, area) VALUES (12, 10, 'east bay', 'sfbay.craigslist.org', 37.8044, -122.2712, 'eby');
INSERT INTO locations (_id, _parentid, name, url, lat, long, area) VALUES (13, 10, 'peninsula', 'sfbay.craigslist.org', 37.5630, -122.3255, 'pen');
INSERT INTO locations (_id, _parentid, name, url, lat, long, area) VALUES (14, 10, 'south bay', 'sfbay.craigslist.org', 37.3382, -121.8863, 'sby');
INSERT INTO locations (_id, _parentid, name, url, lat, long, area) VALUES (20, 1, 'Seattle', 'seattle.craigslist.org', 47.61, -122.33, '');
INSERT INTO locations (_id, _parentid, name, url, lat, long, area) VALUES (21, 20, 'seattle', 'seattle.craigslist.org', 47.6062, -122.3321, 'see');
INSERT INTO locations (_id, _parentid, name, url, lat, long, area) VALUES (22, 20, 'eastside', 'seattle.craigslist.org', 47.6101, -122.2015, 'est');
INSERT INTO locations (_id, _parentid, name, url, lat, long, area) VALUES (30, 1, 'Portland', 'portland.craigslist.org', 45.52, -122.68, '');
INSERT INTO locations (_id, _parentid, name, url, lat, long, area) VALUES (40, 1, 'Los Angeles', 'losangeles.craigslist.org', 34.05, -118.24, '');
INSERT INTO locations (_id, _parentid, name, url, lat, long, area) VALUES (41, 40, 'westside-southbay', 'losangeles.craigslist.org', 33.9425, -118.4081, 'wst');
INSERT INTO locations (_id, _parentid, name, url, lat, long, area) VALUES (50, 2, 'New York', 'newyork.craigslist.org', 40.71, -74.01, '');
INSERT INTO locations (_id, _parentid, name, url, lat, long, area) VALUES (51, 50, 'manhattan', 'newyork.craigslist.org', 40.7831, -73.9712, 'mnh');
INSERT INTO locations (_id, _parentid, name, url, lat, long, area) VALUES (52, 50, 'brooklyn', 'newyork.craigslist.org', 40.6782, -73.9442, 'brk');
INSERT INTO locations (_id, _parentid, name, url, lat, long, area) VALUES (60, 2, 'Boston', 'boston.craigslist.org', 42.36, -71.06, '');
