// Cloud Code for the local Parse server.
// On Postgres an equality on an array column fails ("invalid input syntax for type json"); the app
// asks _User with whereEqualTo("parent", username), so turn {parent: v} into {parent: {$all: [v]}}.
Parse.Cloud.beforeFind(Parse.User, req => {
  const where = req.query._where;
  const v = where.parent;
  if (v !== undefined && v !== null && typeof v !== 'object') {
    where.parent = { $all: [v] };
  }
});
