-- The example's table, emptied, and the stored procedure and function that its DAO calls
create table if not exists koguja_item (
  id serial primary key,
  name text not null,
  qty integer not null
);

create or replace procedure koguja_item_create(p_name text, p_qty integer, inout p_id integer)
language sql as $$
  insert into koguja_item (name, qty) values (p_name, p_qty) returning id;
$$;

create or replace function koguja_item_min_qty(p_qty integer) returns setof koguja_item
language sql as $$
  select * from koguja_item where qty >= p_qty order by id;
$$;

truncate koguja_item restart identity;
